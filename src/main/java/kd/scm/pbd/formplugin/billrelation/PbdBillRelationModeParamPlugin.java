/*
 * Dialog that edits the link between a source bill and a target bill: which entity, which entry
 * and which field on each side. It starts from the sourceentity and targetentity custom params or
 * from a serialized BillLinkRelationParam, then fills the entry and link-field combos from entity
 * metadata. Changing either entity refills that side's field combo. Pressing OK reads the model
 * back into a BillLinkRelationParam and returns it to the parent form as a JSON string before
 * closing.
 */
package kd.scm.pbd.formplugin.billrelation;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.common.helper.businesstracking.domain.BillLinkRelationParam;

/**
 * 单据关联关系参数
 */
public final class PbdBillRelationModeParamPlugin extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both buttons are routed to click, which acts only on btnok.
		this.addClickListeners(new String[] { "btnok", "btncancel" });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object sourceentity = customParams.get("sourceentity");
		if (sourceentity != null) {
			this.getModel().setValue("sourceentity", sourceentity);
		}
		Object targetentity = customParams.get("targetentity");
		if (targetentity != null) {
			this.getModel().setValue("targetentity",targetentity);
		}
		Object linkConfigString = customParams.get("linkconfigstring");
		// The saved config is applied after the single params, so its values replace any
		// sourceentity or targetentity passed alongside it.
		if (linkConfigString != null) {
			BillLinkRelationParam billRelationParam =
					JSONObject.parseObject(linkConfigString.toString(),BillLinkRelationParam.class);
			this.getModel().setValue("targetentity",billRelationParam.getTargetEntity());
			this.getModel().setValue("sourceentity",billRelationParam.getSourceEntity());
			this.getModel().setValue("originlinkfiledkey",billRelationParam.getOriginLinkFiledKey());
			this.getModel().setValue("targetlinkfiledkey",billRelationParam.getTargetLinkFiledKey());
			this.getModel().setValue("sourceentry",billRelationParam.getSourceEntry());
			this.getModel().setValue("targetentry",billRelationParam.getTargetEntry());

		}

		// Combos are built only after every value is set, because they read the chosen entities
		// back from the model; the entry combos use each entity's id value, the field combos its
		// number.
		this.initEntryEntityValue(this.getModel().getDataEntity().getString("sourceentity.id"),"sourceentry");
		this.initEntryEntityValue(this.getModel().getDataEntity().getString("targetentity.id"),"targetentry");

		this.initOriginLinkFieldKey();

		this.initTargetLinkFieldKey();

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String proName = e.getProperty().getName();
		// Changing an entity refills the matching link-field list so that it offers that entity's
		// fields.
		if ("sourceentity".equals(proName)) {
			this.initOriginLinkFieldKey();
		}
		if ("targetentity".equals(proName)) {
			this.initTargetLinkFieldKey();
		}
		if ("definelink".equals(proName)) {
			// Changing definelink clears executelinkconfig on the selected row of
			// targetentryentity, so the row keeps no config made for the former definition.
			int currentRowIndex = this.getModel().getEntryCurrentRowIndex("targetentryentity");
			this.getModel().setValue("executelinkconfig", null, currentRowIndex);
		}

	}

	/**
	 * Lists the main entity and its entries as combo items labelled "Name(key)". Only the exact
	 * classes BillEntityType, BasedataEntityType and EntryType count, and subclasses are skipped.
	 * Nothing happens when the control or the entity is absent.
	 */
	private void initEntryEntityValue(String entityNumber, String entryFieldKey) {


		ComboEdit comboEdit= (ComboEdit)this.getView().getControl(entryFieldKey);
		if (comboEdit != null && entityNumber != null) {
			List<ComboItem> comboItems = new ArrayList<ComboItem>(1024);
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
			Map<String, EntityType> entityTypeAllEntities = mainEntityType.getAllEntities();
			ComboItem comboItem = null;
			// Items keep the iteration order of the metadata map, and the combo's list is replaced
			// rather than appended to.
			for (Map.Entry<String, EntityType> entry : entityTypeAllEntities.entrySet()) {
				EntityType entityType = entry.getValue();
				String entryKey = entry.getKey();
				Class<?> entityClass = entityType.getClass();
				if (entityClass.equals(BillEntityType.class) ||
						entityClass.equals(BasedataEntityType.class) ||
						entityClass.equals(EntryType.class)) {
					String name = entityType.getDisplayName().getLocaleValue();
					comboItem = new ComboItem(new LocaleString(name + "(" + entryKey + ")"), entryKey);
					comboItems.add(comboItem);
				}

			}
			comboEdit.setComboItems(comboItems);
		}
	}


	/**
	 * Offers the source entity's primary key first, then its text, basedata and main-org fields,
	 * as choices for the field that links the source to the target.
	 */
	private void initOriginLinkFieldKey() {
		ComboEdit originlinkfiledkey = (ComboEdit)this.getView().getControl("originlinkfiledkey");
		String entityNumber = this.getModel().getDataEntity().getString("sourceentity.number");
		if (originlinkfiledkey != null && entityNumber != null) {
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
			List<ComboItem> comboItems = new ArrayList<ComboItem>(1024);
			List<ISimpleProperty> pkList = mainEntityType.getPkList();
			// The suffix passed is empty, which String.endsWith accepts for every key, so only the
			// class filter narrows the field list.
			comboItems.addAll(this.assemblePkProperty(pkList));
			comboItems.addAll(this.assembleProperty(mainEntityType.getAllFields(), ""));
			originlinkfiledkey.setComboItems(comboItems);
		}

	}

	/**
	 * Works like initOriginLinkFieldKey, but for the target entity and the targetlinkfiledkey
	 * combo.
	 */
	private void initTargetLinkFieldKey() {
		ComboEdit targetlinkfiledkey = (ComboEdit)this.getView().getControl("targetlinkfiledkey");
		String entityNumber = this.getModel().getDataEntity().getString("targetentity.number");
		if (targetlinkfiledkey != null && entityNumber != null) {
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
			List<ISimpleProperty> pkList = mainEntityType.getPkList();
			List<ComboItem> comboItems = new ArrayList<ComboItem>(1024);
			comboItems.addAll(this.assemblePkProperty(pkList));
			comboItems.addAll(this.assembleProperty(mainEntityType.getAllFields(), ""));
			targetlinkfiledkey.setComboItems(comboItems);
		}
	}




	/**
	 * Turns primary key properties into "Name(key)" items named after the owning entity, not the
	 * key field. Keys whose parent is not exactly BillEntityType or BasedataEntityType, such as
	 * entry keys, are left out.
	 */
	private List<ComboItem> assemblePkProperty(List<ISimpleProperty> pkList) {
		List<ComboItem> comboItems = new ArrayList<ComboItem>(1024);
		ComboItem comboItem = null;
		for (ISimpleProperty simpleProperty : pkList) {
			String name = "";
			String fieldKey = "";
			Class<?> entityClass = simpleProperty.getParent().getClass();
			if (!entityClass.equals(BillEntityType.class) &&
					!entityClass.equals(BasedataEntityType.class)) {
				continue;
			}
			name = simpleProperty.getParent().getDisplayName().getLocaleValue();
			fieldKey = simpleProperty.getName();
			comboItem = new ComboItem(new LocaleString(name + "(" + fieldKey + ")"), fieldKey);
			comboItems.add(comboItem);
		}
		return comboItems;
	}

	/**
	 * Builds "Name(key)" items for fields whose key ends with suffix and whose class qualifies. A
	 * field owned by an entry gets the entry name in front: a field Qty on entry Items with key
	 * qty becomes "Items:Qty(qty)", while a header field Note keyed note becomes "Note(note)".
	 */
	private List<ComboItem> assembleProperty(Map<String, IDataEntityProperty> typeAllFields,String suffix) {
		ComboItem comboItem = null;
		List<ComboItem> comboItems = new ArrayList<ComboItem>(typeAllFields.size());
		for (Map.Entry<String, IDataEntityProperty> entry : typeAllFields.entrySet()) {
			String key = entry.getKey();
			IDataEntityProperty value = entry.getValue();
			// Only these three exact classes qualify.
			Class<?> valueClass = value.getClass();
			boolean supportedType = valueClass.equals(TextProp.class) ||
							valueClass.equals(BasedataProp.class) ||
							valueClass.equals(MainOrgProp.class);
			String name = "";
			if (key.endsWith(suffix) && supportedType) {
				if (value.getParent().getClass().equals(EntryType.class)) {
					name = value.getParent().getDisplayName().getLocaleValue() + ':' +
							value.getDisplayName().getLocaleValue();
				} else {
					name = value.getDisplayName().getLocaleValue();
				}
				comboItem = new ComboItem(new LocaleString(name + "(" + key + ")"), key);
				comboItems.add(comboItem);
			}
		}
		return comboItems;
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);


	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object source = evt.getSource();
		if (source instanceof Button) {
			Button button = (Button) source;
			String buttonKey = button.getKey();
			if ("btnok".equals(buttonKey)) {
				// Each value is copied only when present, so unset ones keep whatever
				// BillLinkRelationParam holds by default; the source and target entities are
				// stored by number.
				DynamicObject dataEntity = this.getModel().getDataEntity(true);
				BillLinkRelationParam billRelationParam = new BillLinkRelationParam();
				String targetNumber = dataEntity.getString("targetentity.number");
				if (targetNumber != null) {
					billRelationParam.setTargetEntity(targetNumber);
				}

				String sourceNumber = dataEntity.getString("sourceentity.number");
				if (sourceNumber != null) {
					billRelationParam.setSourceEntity(sourceNumber);
				}
				String originlinkfiledkey = dataEntity.getString("originlinkfiledkey");
				if (originlinkfiledkey != null) {
					billRelationParam.setOriginLinkFiledKey(originlinkfiledkey);
				}
				String targetlinkfiledkey = dataEntity.getString("targetlinkfiledkey");
				if (targetlinkfiledkey != null) {
					billRelationParam.setTargetLinkFiledKey(targetlinkfiledkey);
				}
				String sourceEntry = dataEntity.getString("sourceentry");
				if (sourceEntry != null) {
					billRelationParam.setSourceEntry(sourceEntry);
				}
				String targetEntry = dataEntity.getString("targetentry");
				if (targetEntry != null) {
					billRelationParam.setTargetEntry(targetEntry);
				}
				// The parameter goes back as a JSON string and is returned before close, so it
				// reaches the parent as the dialog shuts.
				this.getView().returnDataToParent(SerializationUtils.toJsonString(billRelationParam));
				this.getView().close();
			}

		}

	}


}
