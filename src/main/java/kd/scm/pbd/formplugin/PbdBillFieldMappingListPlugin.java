/*
 * Restricts the list's target entity filters to entities already used as a target by some field
 * mapping. getTargetObjFilter builds an id-in filter from the targetobj of every
 * pbd_billfieldmapping record. filterContainerInit uses that filter to turn the targetobj.name
 * common filter into an enum of those entities, and filterContainerBeforeF7Select adds it to the
 * targetobj.id F7 lookup.
 */
package kd.scm.pbd.formplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * kd.scm.pbd.formplugin.PbdBillFieldMappingListPlugin
 * 业务单据字段映射列表插件
 */
public class PbdBillFieldMappingListPlugin extends AbstractListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> columns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : columns) {
            // Each matching entity becomes a combo item whose value is its id as a string and
            // whose caption is its name.
            if ("targetobj.name".equals(filterColumn.getFieldName())) {
                DynamicObjectCollection targetEntities = QueryServiceHelper.query("bos_billmainentity", "id,name",
                        this.getTargetObjFilter().toArray());
                List<ComboItem> combos = new ArrayList<>(targetEntities.size());
                for (DynamicObject targetEntity : targetEntities) {
                    ComboItem comboItem = new ComboItem();
                    comboItem.setCaption(new LocaleString(targetEntity.getString("name")));
                    comboItem.setValue(String.valueOf(targetEntity.get("id")));
                    combos.add(comboItem);
                }
                CommonFilterColumn column = (CommonFilterColumn) filterColumn;
                column.setComboItems(combos);
                // Setting the type to enum makes the column offer these items as a fixed list.
                column.setType("enum");
            }
        }
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        if ("targetobj.id".equals(args.getFieldName())) {
            args.addCustomQFilter(this.getTargetObjFilter());
        }

    }

    protected QFilter getTargetObjFilter() {
        // The 1 = 1 filter matches every mapping. The HashSet drops targets shared by several
        // mappings, so three mappings on two entities give two ids.
        DynamicObjectCollection targetObjs = QueryServiceHelper.query("pbd_billfieldmapping", "targetobj", (new QFilter("1", "=", 1)).toArray());
        Set<String> ids = new HashSet<>(targetObjs.size());
        for (DynamicObject obj : targetObjs) {
            ids.add(obj.getString("targetobj"));
        }
        return new QFilter("id", "in", ids);
    }
}
