/*
 * Shows or hides supplier template list columns and filter fields depending on whether supplier
 * life-cycle management is enabled and on the "supmanagerparam" setting. beforeCreateListColumns
 * removes the columns on a hide list chosen by that switch. filterContainerInit ranks the
 * supplier-status filter options by life-cycle stage and drops the register option. It then
 * removes filter fields using rules close to the column rules. Both methods read the life-cycle
 * switch on their own and share isGroupManager.
 */
package kd.scm.pbd.formplugin.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.scm.common.constant.SupplierLifeCycleConstant;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.SupplierLifeCycleManagerUtil;

/**
 * 供应商模板 生命周期控制插件
 */
public class PbdSupplierTplSupplierLifeCycleList extends AbstractListPlugin {
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        boolean supplierlifecycle = SupplierLifeCycleManagerUtil.isEnableSupplierLifeCycleManager();
        List<String> deleteColumns = new ArrayList<>(10);
        // Disabled hides only the status column. Enabled hides audit status and enable, and also
        // the status column when isGroupManager is false.
        if (!supplierlifecycle) {
            deleteColumns = getSupplierlifecycleColumnList();
        }
        else{
            deleteColumns = getUnSupplierlifecycleColumnList();
        }
        List<IListColumn> columns = args.getListColumns();
        List<IListColumn> listColumns = new ArrayList<>(columns.size());
        for (IListColumn column : columns) {
            String fieldKey = column.getListFieldKey();
            if (deleteColumns.contains(fieldKey)) {
                continue;
            }
            listColumns.add(column);
        }
        // Clearing and refilling the list that args returned, instead of replacing it, keeps the
        // removal visible to the framework through args.
        columns.clear();
        columns.addAll(listColumns);
    }
    /**
     * Returns true when the parameter is missing, blank or exactly "A". Any other value returns
     * false.
     */
    private boolean isGroupManager(){
        Object supmanagerparam = ParamUtil.getParamObj("XV1IC150UR4",
                "supmanagerparam");
        return supmanagerparam == null || StringUtils.isBlank(supmanagerparam.toString())
                || "A".equals(supmanagerparam.toString());
    }
    private List<String> getSupplierlifecycleColumnList(){
        List<String> columnList = new ArrayList<>(4);
        columnList.add("supplier_status.name");
        return columnList;
    }

    private List<String> getUnSupplierlifecycleColumnList(){
        List<String> columnList = new ArrayList<>(4);
        columnList.add("auditstatus");
        columnList.add("enable");
        if(!isGroupManager()) {
            columnList.add("supplier_status.name");
        }
        return columnList;
    }

    /**
     * <pre>
     * 		供应商生命周期列表根据供应商状态排序
     *  </pre>
     *
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        boolean supplierlifecycle = SupplierLifeCycleManagerUtil.isEnableSupplierLifeCycleManager();
        Map<Long, Integer> supplierStatusSort = new HashMap<>(16);
        // 1 获取字段
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // Only the first field named "supplier_status.name" is processed, because of the break
        // below.
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            String fieldName = commonFilterColumn.getFieldName();
            if (!"supplier_status.name".equals(fieldName)) {
                continue;
            }
            // The cast expects the status field to be a CommonBaseDataFilterColumn; any other
            // filter type throws ClassCastException.
            List<ComboItem> comboItems = ((CommonBaseDataFilterColumn) commonFilterColumn).getComboItems();
            for (ComboItem comboItem : comboItems) {
                String value = comboItem.getValue();
                // Every option starts at rank 0, so statuses outside the six known ones sort ahead
                // of them. A non-numeric option value makes parseLong throw NumberFormatException.
                supplierStatusSort.put(Long.parseLong(value), 0);
            }
            // These puts overwrite the zero ranks of known statuses, giving the order register,
            // potential, temp, normal, quit, invalid. For example, options invalid and potential
            // sort as potential (2), invalid (6).
            supplierStatusSort.put(SupplierLifeCycleConstant.SUPSTATUS_REGISTER, 1);
            supplierStatusSort.put(SupplierLifeCycleConstant.SUPSTATUS_POTENTIAL, 2);
            supplierStatusSort.put(SupplierLifeCycleConstant.SUPSTATUS_TEMP, 3);
            supplierStatusSort.put(SupplierLifeCycleConstant.SUPSTATUS_NORMAL, 4);
            supplierStatusSort.put(SupplierLifeCycleConstant.SUPSTATUS_QUIT, 5);
            supplierStatusSort.put(SupplierLifeCycleConstant.SUPSTATUS_INVALID, 6);
            // Ranks run from 0 to 6, so the subtraction cannot overflow. List.sort is stable, so
            // rank-0 options keep their original relative order.
            comboItems.sort((row1, row2) -> supplierStatusSort.get(Long.parseLong(row1.getValue())) - supplierStatusSort
                    .get(Long.parseLong(row2.getValue())));
            // The register option is removed after sorting, so it never appears as a choice.
            comboItems.removeIf(node -> StringUtils.equals(SupplierLifeCycleConstant.SUPSTATUS_REGISTER.toString(), node.getValue()));
            break;
        }
        Iterator<FilterColumn> iterator = commonFilterColumns.iterator();
      boolean groupManager = isGroupManager();
        // Enabled removes the audit status filter, and also the status filter when isGroupManager
        // is false. Disabled removes only the status filter. Unlike the columns, no "enable"
        // filter is removed here.
        if (supplierlifecycle) {
            while (iterator.hasNext()) {
                FilterColumn next = iterator.next();
                if ("auditstatus".equals(next.getFieldName()) || (!groupManager &&
                        "supplier_status.name".equals(next.getFieldName()))) {
                    iterator.remove();
                }
            }
        } else {
            while (iterator.hasNext()) {
                FilterColumn next = iterator.next();
                if ("supplier_status.name".equals(next.getFieldName())) {
                    iterator.remove();
                }
            }
        }
    }
}
