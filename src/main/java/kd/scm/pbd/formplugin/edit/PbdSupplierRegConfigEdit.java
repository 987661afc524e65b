/*
 * Edits a registration template whose match condition is entered in a filter grid over
 * adm_supplierreg fields. Before binding, the grid's columns are narrowed to fields that
 * adm_supplierreg shares with adm_accessregister. After binding, a previously saved condition in
 * filter_tag is loaded back into the grid. On save, the grid's condition is serialized to JSON
 * into filter_tag before the save proceeds. The grid is editable only for unsaved templates or
 * when the form is opened with configchange.
 */
package kd.scm.pbd.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.treebuilder.FilterFieldBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.orm.ORM;
import kd.scm.common.util.DynamicObjectUtil;

/**
 * @description 供应商准入基础表单编辑插件
 */
public class PbdSupplierRegConfigEdit extends AbstractBasePlugIn {


	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}

	/**
	 * Keeps only adm_supplierreg fields that also exist on adm_accessregister, minus number,
	 * isagreed, isdebug and verifytype. A kept basedata field k that is also among the instance
	 * properties gets filter keys k and k.name, and keeps every column named k or starting with
	 * "k.". Kept combo and boolean fields get only key k.
	 */
	public void fillFilterGridFields() {
		MainEntityType mainType = getSrcMainType();
		if (mainType == null)
			return;
		FilterFieldBuildOption option = new FilterFieldBuildOption();
		option.setCompatibleProductMode(true);
		List<Map<String, Object>> cols = FormTreeBuilder.buildFilterColumns(mainType, option);

		// Lists the property names of a fresh adm_supplierreg object; only kept fields found in
		// this list receive filter field keys.
		List<String> allPros = DynamicObjectUtil.getDynamicAllProperties(ORM.create().newDynamicObject("adm_supplierreg"));
		FilterGrid filterGrid = this.getView().getControl("filtergrid");
		filterGrid.setEntityNumber(mainType.getName());
		
		List<String> filterFieldKeys = new ArrayList<>(16);
		
		MainEntityType adm_accessregister = EntityMetadataCache.getDataEntityType("adm_accessregister");
		Map<String, IDataEntityProperty> allFields = adm_accessregister.getAllFields();
		// These four keys are removed so they are never offered as filter columns.
		allFields.remove("number");
		allFields.remove("isagreed");
		allFields.remove("isdebug");
		allFields.remove("verifytype");
		
		List<Map<String, Object>> newCols = new ArrayList<>(16);
		Map<String, IDataEntityProperty> supplierRegFields = mainType.getAllFields();
		for (Map.Entry<String, IDataEntityProperty> fieldMap : supplierRegFields.entrySet()){
			String key = fieldMap.getKey();
			if (!allFields.containsKey(key)){
				continue;
			}
			IDataEntityProperty prop = fieldMap.getValue();
			boolean isExtBaseData = false;
			if (prop instanceof BasedataProp && allPros.contains(key)) {
				filterFieldKeys.add(key);
				filterFieldKeys.add(key + ".name");
				isExtBaseData = true;
			}
			if (prop instanceof ComboProp && allPros.contains(key)) {
				filterFieldKeys.add(key);
			}
			if (prop instanceof BooleanProp && allPros.contains(key)) {
				filterFieldKeys.add(key);
			}
			// cols is scanned once for each kept field. A column is added when its fieldName
			// equals the key, or, for basedata fields, when it extends the key with a dot.
			for (Map<String, Object> map : cols){
				if (key.equals(map.get("fieldName"))) {
					newCols.add(map);
				}
				if (isExtBaseData && String.valueOf(map.get("fieldName")).startsWith(key + ".")) {
					newCols.add(map);
				}
			}
		}
		filterGrid.setFilterFieldKeys(filterFieldKeys);
		filterGrid.setFilterColumns(newCols);
	}
	private MainEntityType getSrcMainType() {
		return EntityMetadataCache.getDataEntityType("adm_supplierreg");
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		FormOperate operate = (FormOperate) evt.getSource();
		String operationKey = operate.getOperateKey();
		// Only the save operation, matched case-insensitively, copies the grid's condition. It is
		// written before super runs so the saved record carries the current grid state.
		if (StringUtils.equalsIgnoreCase("save", operationKey)) {
			FilterCondition filterCondition = getFilter();
			saveFilterToText(filterCondition);
		}
		super.beforeDoOperation(evt);
	}

	// 从过滤控件中取得过滤条件
	private FilterCondition getFilter(){
		FilterGrid filterGrid = this.getView().getControl("filtergrid");
		FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
		return filterGridState.getFilterCondition();
	}
	
	/**
	 * A null condition stores null, which clears any earlier filter_tag. The stored JSON is what
	 * PbdSupplierPageConfigPlugin later rebuilds to match registration records.
	 */
	private String saveFilterToText(FilterCondition filterCondition){
		String filter = null;
		if (filterCondition != null){
			filter = SerializationUtils.toJsonString(filterCondition);
		}
		this.getModel().setValue("filter_tag",filter);
		return filter;
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		fillFilterGridFields();
	}
	
	@Override
	public void afterBindData(EventObject e) {
		Object filterObj = this.getModel().getValue("filter_tag");
		FilterCondition filterCondition = null;
		// A blank filter_tag leaves the grid without a condition.
		if (!StringUtils.isBlank(filterObj)) {
		    filterCondition = SerializationUtils.fromJsonString(filterObj.toString(), FilterCondition.class);
		}
		if (filterCondition != null) {
		    FilterGrid filterGrid = this.getView().getControl("filtergrid");
		    filterGrid.SetValue(filterCondition);
		}
		super.afterBindData(e);
		long id = this.getModel().getDataEntity().getLong("id");
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// An id of 0 means the template has not been saved yet. For such templates, or when opened
		// with configchange, the grid is editable and the two toolbar items and
		// qualificationtypelist are shown; otherwise they are locked and hidden.
		if((0L == id) || (null != customParams.get("configchange"))) {
			this.getView().setEnable(true, new String[] {"filtergrid"});
			this.getView().setVisible(true, new String[] {"advconbaritemap4","advconbaritemap5","qualificationtypelist"});
		}else {
			this.getView().setEnable(false, new String[] {"filtergrid"});
			this.getView().setVisible(false, new String[] {"advconbaritemap4","advconbaritemap5","qualificationtypelist"});
		}
	}

}
