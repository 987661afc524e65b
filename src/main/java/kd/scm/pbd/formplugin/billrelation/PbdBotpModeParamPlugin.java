/*
 * Dialog that edits a bill conversion parameter: the source and target entities to execute and the
 * entry used on each side. Values come from the sourceentity and targetentity custom params or,
 * when given, from a serialized BillBotpRelationParam, and the entry combos are then filled from
 * entity metadata. Pressing OK copies the model into a new BillBotpRelationParam and returns it to
 * the parent as a JSON string.
 */
package kd.scm.pbd.formplugin.billrelation;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.common.helper.businesstracking.domain.BillBotpRelationParam;

/**
 * 单据转换参数
 */
public final class PbdBotpModeParamPlugin extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// btncancel is registered too, but click acts only on btnok.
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
		// The saved config is applied last and overrides the single params; its execute entities
		// fill the sourceentity and targetentity fields.
		if (linkConfigString != null) {
			BillBotpRelationParam billRelationParam =
					JSONObject.parseObject(linkConfigString.toString(),BillBotpRelationParam.class);
			this.getModel().setValue("targetentity",billRelationParam.getExecuteTargetEntity());
			this.getModel().setValue("sourceentity",billRelationParam.getExecuteSourceEntity());
			this.getModel().setValue("sourceentry",billRelationParam.getSourceEntry());
			this.getModel().setValue("targetentry",billRelationParam.getTargetEntry());

		}

		// Entry combos are filled only here, after the model holds its final entities, each looked
		// up by the entity's id value.
		this.initEntryEntityValue(this.getModel().getDataEntity().getString("sourceentity.id"),"sourceentry");
		this.initEntryEntityValue(this.getModel().getDataEntity().getString("targetentity.id"),"targetentry");

	}

	/**
	 * Lists the main entity and its entries as "Name(key)" items. Only the exact classes
	 * BillEntityType, BasedataEntityType and EntryType are included, and nothing happens when the
	 * control is absent or no entity is set.
	 */
	private void initEntryEntityValue(String entityNumber, String entryFieldKey) {


		ComboEdit comboEdit= (ComboEdit)this.getView().getControl(entryFieldKey);
		if (comboEdit != null && entityNumber != null) {
			List<ComboItem> comboItems = new ArrayList<ComboItem>(1024);
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
			Map<String, EntityType> entityTypeAllEntities = mainEntityType.getAllEntities();
			ComboItem comboItem = null;
			// Items keep the map's iteration order; an entry displayed as Items with key
			// entryentity becomes the item Items(entryentity) with the value entryentity.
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
			// The combo's item list is replaced as a whole on each call.
			comboEdit.setComboItems(comboItems);
		}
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
				// Unset values are skipped and keep BillBotpRelationParam's defaults; both
				// entities are written by their number.
				DynamicObject dataEntity = this.getModel().getDataEntity(true);
				BillBotpRelationParam billRelationParam = new BillBotpRelationParam();
				String targetNumber = dataEntity.getString("targetentity.number");
				if (targetNumber != null) {
					billRelationParam.setExecuteTargetEntity(targetNumber);
				}

				String sourceNumber = dataEntity.getString("sourceentity.number");
				if (sourceNumber != null) {
					billRelationParam.setExecuteSourceEntity(sourceNumber);
				}
				String sourceEntry = dataEntity.getString("sourceentry");
				if (sourceEntry != null) {
					billRelationParam.setSourceEntry(sourceEntry);
				}
				String targetEntry = dataEntity.getString("targetentry");
				if (targetEntry != null) {
					billRelationParam.setTargetEntry(targetEntry);
				}
				// The parameter is sent back as JSON before the dialog closes.
				this.getView().returnDataToParent(SerializationUtils.toJsonString(billRelationParam));
				this.getView().close();
			}

		}

	}


}
