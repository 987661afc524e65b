/*
 * Edit plugin for commodity material mapping that filters three lookups before they open,
 * dispatching on property name. The category list hides categories already used in the
 * material_mapping rows. The category_value list on a row shows only items whose group number
 * equals that row's category number. If the row has no category, the user is prompted and the list
 * does not open. The material list is filtered by GroupStandardUtil under the pbd application.
 */
package kd.scm.pbd.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.scm.common.sdk.sdkutil.GroupStandardUtil;

/**
 * @desc 商品基本的编辑插件
 */
public class PbdCommodityMaterialEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
	private static final String CATEGORY = "category";
	private static final String CATEGORY_VALUE = "category_value";
	private static final String MATERIAL_MAPPING = "material_mapping";
	private static final String NUMBER = "number";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		//添加分类F7监听
		BasedataEdit category = (BasedataEdit) this.getControl(CATEGORY);
		category.addBeforeF7SelectListener(this);
		//添加类别F7监听
		BasedataEdit commodityType = (BasedataEdit) this.getControl(CATEGORY_VALUE);
		commodityType.addBeforeF7SelectListener(this);
		BasedataEdit material = (BasedataEdit) this.getControl("material");
		// All three fields share this one listener; beforeF7Select separates them by property
		// name.
		material.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		switch (name) {
			case CATEGORY:
				// 处理分类
				this.handleEntities(showParameter);
				break;
			case CATEGORY_VALUE:
				// 处理类别
				DynamicObject dynamicObject = getModel().getDataEntity(true);
				DynamicObjectCollection materialMapping = dynamicObject.getDynamicObjectCollection(MATERIAL_MAPPING);
				// The event row is the material_mapping row being edited and is used directly as
				// the index into that collection.
				int row = beforeF7SelectEvent.getRow();
				DynamicObject materialMappingCurrentRow = materialMapping.get(row);
				DynamicObject categoryGroup = null;
				String category = null;
				// category stays null if the row has no category or its category object is
				// missing, which leads to the prompt below.
				if (materialMappingCurrentRow.getString(CATEGORY) != null) {
					categoryGroup = materialMappingCurrentRow.getDynamicObject(CATEGORY);
					if (categoryGroup != null) {
						category = categoryGroup.getString(NUMBER);
					}
				}
				// A row with no category, or a category without a number, gets a prompt to pick
				// the matching item first, and the list does not open.
				if (StringUtils.isEmpty(category)) {
					this.getView().showTipNotification(ResManager.loadKDString("请先选中匹配项。",
							"PbdCommodityMaterialEdit_1", "scm-pbd-formplugin"));
					beforeF7SelectEvent.setCancel(true);
				}
				// The item's group number must equal the row's category number. For example, a row
				// with category C01 shows only items with group.number = C01.
				showParameter.getListFilterParameter().getQFilters()
						.add(new QFilter("group.number", "=", category));
				break;
			case "material":
				// 处理物料，按物料分组标准过滤
				GroupStandardUtil.getMaterialGroupStandard(showParameter, "pbd");
				break;
			default:
				break;
		}
	}

	/**
	 * 过滤分录中已选的分类
	 *
	 * @param listShowParameter
	 */
	private void handleEntities(ListShowParameter listShowParameter) {
		DynamicObject newObject = getModel().getDataEntity(true);
		DynamicObjectCollection entityInfos = newObject.getDynamicObjectCollection(MATERIAL_MAPPING);
		List<String> have = new ArrayList<>();
		// Every mapped row's category number is collected, skipping blanks. For example, rows with
		// C01 and C02 give number not in [C01, C02].
		for (DynamicObject entityInfo : entityInfos) {
			DynamicObject entity = entityInfo.getDynamicObject(CATEGORY);
			if (entity != null) {
				have.add(entity.getString(NUMBER));
			}
		}
		// With no categories chosen yet, no filter is added and all categories are listed.
		if (!have.isEmpty()) {
			listShowParameter.getListFilterParameter().getQFilters().add(new QFilter(NUMBER, "not in", have));
		}
	}

}
