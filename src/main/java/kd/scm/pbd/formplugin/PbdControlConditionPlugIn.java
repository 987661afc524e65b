/*
 * Shows a filter grid built from the fields of entity pbd_monitor_result and returns the condition
 * the user enters. afterCreateNewData first clears the grid and rebuilds its columns, then
 * restores a FilterCondition passed as JSON in the "filterpage" custom parameter. Clicking btnok
 * serializes the grid's current condition to JSON, returns it to the parent and closes the form.
 * The order matters: building the grid clears its rows, so restoring before setFilterGrid would
 * wipe the restored condition.
 */
package kd.scm.pbd.formplugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.treebuilder.FilterFieldBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;

/**
 * 监测结果托管卡片筛选插件
 */
public class PbdControlConditionPlugIn extends AbstractFormPlugin {

    /**
     * 注册控件事件
     * @param e EventObject
     */
    public void registerListener(EventObject e) {
        // Registers btnok so click receives it.
        super.registerListener(e);
        addClickListeners("btnok");
    }

    /**
     * 创建默认值
     * @param e 事件
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Must run before the restore below, because clearFilterGrid empties the condition's rows.
        setFilterGrid("pbd_monitor_result", "ffiltergrid");
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Object filterpageObj = params.get("filterpage");
        FilterCondition filterCondition = null;
        // An absent or blank filterpage leaves the freshly cleared grid empty.
        if (filterpageObj != null && StringUtils.isNotBlank(filterpageObj.toString())) {
            filterCondition = SerializationUtils.fromJsonString(filterpageObj.toString(), FilterCondition.class);
        }
        if (filterCondition != null) {
            FilterGrid filterGrid = this.getView().getControl("ffiltergrid");
            filterGrid.SetValue(filterCondition);
        }
    }

    /**
     * 设置filterGrid
     * @param entityNumber 实体编码
     * @param field 控件标识
     */
    private void setFilterGrid(String entityNumber, String field) {
        // A blank entity number leaves the grid untouched; here it is always called with a fixed
        // number.
        if (StringUtils.isNotBlank(entityNumber)) { //用控件对象一般确认实体是存在的
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            //构建过滤列
            FilterFieldBuildOption option = new FilterFieldBuildOption();
            // Filter columns are built with default build options from the entity's metadata.
            List<Map<String, Object>> cols = FormTreeBuilder.buildFilterColumns(entityType, option);
            FilterGrid filterGrid = this.getView().getControl(field);
            // Cleared before the new entity and columns are set, so earlier rows, columns and
            // field keys do not carry over.
            clearFilterGrid(field);
            filterGrid.setEntityNumber(entityNumber);
            filterGrid.setFilterColumns(cols);
            // Sends the changed grid setup to the client.
            this.getView().updateView(field);
        }
    }

    /**
     * 清空经典过滤条内过滤的内容，有的过滤列含有&lt;选择框&gt;的话，需要清理下状态
     * @param field 控件标识
     */
    private void clearFilterGrid(String field) {
        FilterGrid filterGrid = this.getView().getControl(field);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition condition = filterGridState.getFilterCondition();
        // Rows are removed from the current condition and the emptied condition is written back
        // into the grid.
        condition.getFilterRow().clear();
        filterGrid.SetValue(condition);
        // The grid's column and field-key lists are emptied in place.
        filterGrid.getFieldColumns().clear();
        filterGrid.getFilterFieldKeys().clear();
    }

    /**
     * 返回数据给界面
     * @param evt
     */
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // The key is compared case-insensitively.
        if ("btnok".equalsIgnoreCase(key)) {
            //返回数据给界面
            FilterCondition filterCondition = getFilter("ffiltergrid");
            String filter = null;
            // A null condition is passed to the parent as null rather than as JSON.
            if (filterCondition != null) {
                filter = SerializationUtils.toJsonString(filterCondition);
            }
            this.getView().returnDataToParent(filter);
            this.getView().close();
        }
    }

    /**
     * 获取FilterCondition
     * @return FilterCondition
     */
    private FilterCondition getFilter(String field){
        // Reads the condition from the grid's current state, so it reflects what the user has
        // entered on screen.
        FilterGrid filterGrid = this.getView().getControl(field);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        return filterGridState.getFilterCondition();
    }
}
