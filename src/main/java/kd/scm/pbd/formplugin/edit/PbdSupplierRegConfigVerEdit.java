/*
 * Shows a template version's filter over adm_supplierreg fields. The grid gets every filter column
 * the entity offers, not the narrowed list that PbdSupplierRegConfigEdit builds. After binding,
 * the condition saved in filter_tag is loaded into the grid; this plugin has no save handling.
 */
package kd.scm.pbd.formplugin.edit;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.metadata.treebuilder.FilterFieldBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;

/**
 * @description 供应商准入基础表单编辑插件
 */
public class PbdSupplierRegConfigVerEdit extends AbstractBasePlugIn {

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		fillFilterGridFields();
	}
	
	public void fillFilterGridFields() {
		MainEntityType mainType = getSrcMainType();
		if (mainType == null)
			return;
		FilterFieldBuildOption option = new FilterFieldBuildOption();
		option.setCompatibleProductMode(true);
		List<Map<String, Object>> cols = FormTreeBuilder.buildFilterColumns(mainType, option);
		FilterGrid filterGrid = this.getView().getControl("filtergrid");
		filterGrid.setEntityNumber(mainType.getName());
		filterGrid.setFilterColumns(cols);
	}

	private MainEntityType getSrcMainType() {
		
		return EntityMetadataCache.getDataEntityType("adm_supplierreg");
	}
	
	@Override
	public void afterBindData(EventObject e) {
		// The columns are filled again here, so they are in place before the stored condition is
		// applied.
		fillFilterGridFields();
		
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
	}

}
