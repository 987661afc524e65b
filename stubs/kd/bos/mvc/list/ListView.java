/*
 * Part of the stand-in host: the list of a form's records in the store. Opening it asks the list
 * plug-ins for their filters (setFilter) and records the ids of the rows shown; tree list plug-ins
 * get initTreeToolbar. Every plug-in hears the list toolbar "toolbarap". Operations work on the
 * selected rows: delete removes them from the store, new shows the form of a new record. The
 * columns are the metadata's "listColumns" as the plug-ins leave them (recorded). The filter
 * panel's common columns are the metadata's "filters" (recorded as "filterColumns" once the
 * plug-ins set them up); the pick list of a filter field shows the records the plug-ins let in.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {

    private final TreeListModel treeModel = new TreeListModel();
    private final List<Object> selectedIds = new ArrayList<>();

    public ListView(FormShowParameter parameter) {
        super(parameter);
    }

    @Override
    public void addPlugin(AbstractFormPlugin plugin) {
        super.addPlugin(plugin);
        addItemClickListener("toolbarap", plugin);
    }

    @Override
    protected void loadData(JSONObject data) {
        fire(plugin -> {
            if (plugin instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) plugin).initTreeToolbar(new EventObject(this));
            }
        });
        List<FilterColumn> columns = new ArrayList<>();
        JSONArray names = Metadata.of(parameter.getFormId()).getJSONArray("filters");
        (names == null ? new JSONArray() : names).forEach(name -> columns.add(filterColumn(name.toString())));
        makeColumns();
        FilterContainerInitArgs init = new FilterContainerInitArgs(this, new FilterContainerInitEvent(columns));
        fire(plugin -> {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).filterContainerInit(init);
            }
        });
        List<Map<String, Object>> shown = new ArrayList<>();
        for (FilterColumn column : columns) {
            CommonFilterColumn common = (CommonFilterColumn) column;
            List<String> items = new ArrayList<>();
            common.getComboItems().forEach(item -> items.add(item.getValue() + ":" + item.getCaption().getLocaleValue()));
            shown.add(Map.of("fieldName", common.getFieldName(), "type", String.valueOf(common.getType()), "comboItems", items));
        }
        record("filterColumns", "columns", shown);
        SetFilterEvent filters = new SetFilterEvent(this);
        fire(plugin -> {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).setFilter(filters);
            }
        });
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : Store.query(parameter.getFormId(), filters.getCustomQFilters().toArray(new QFilter[0]))) {
            ids.add(row.getPkValue());
        }
        record("rows", "ids", ids);
    }

    /** A filter column; one on a base data field offers that base data's records. */
    private CommonFilterColumn filterColumn(String field) {
        DynamicProperty property = model.getDataEntityType().getProperty(field.split("\\.")[0]);
        if (property == null || property.getRefEntity() == null) {
            return new CommonFilterColumn(field);
        }
        CommonBaseDataFilterColumn column = new CommonBaseDataFilterColumn(field);
        Store.query(property.getRefEntity()).forEach(record -> column.getComboItems()
                .add(new ComboItem(new LocaleString(record.getString("name")), String.valueOf(record.getPkValue()))));
        return column;
    }

    /** The columns the metadata's "listColumns" names, as the list plug-ins leave them. */
    private void makeColumns() {
        JSONArray keys = Metadata.of(parameter.getFormId()).getJSONArray("listColumns");
        if (keys == null) {
            return;
        }
        List<IListColumn> columns = new ArrayList<>();
        keys.forEach(key -> columns.add(key::toString));
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, columns);
        fire(plugin -> {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforeCreateListColumns(args);
            }
        });
        List<String> shown = new ArrayList<>();
        columns.forEach(column -> shown.add(column.getListFieldKey()));
        record("columns", "keys", shown);
    }

    public String getBillFormId() {
        return parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
    }

    public ITreeListView getTreeListView() {
        return () -> treeModel;
    }

    /** The pick list of a filter field ("targetobj.id"): the records of the field's entity that the plug-ins' filters let in. */
    public void filterF7(String fieldName) {
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(this, fieldName);
        fire(plugin -> {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).filterContainerBeforeF7Select(event);
            }
        });
        String entity = model.getDataEntityType().getProperty(fieldName.split("\\.")[0]).getRefEntity();
        List<Object> ids = new ArrayList<>();
        Store.query(entity, event.getCustomQFilters().toArray(new QFilter[0])).forEach(row -> ids.add(row.getPkValue()));
        record("f7", "field", fieldName, "entity", entity, "ids", ids);
    }

    public void select(List<Object> ids) {
        selectedIds.clear();
        selectedIds.addAll(ids);
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        selectedIds.forEach(id -> rows.add(new ListSelectedRow(id)));
        return rows;
    }

    /** A node of the tree is selected: tree list plug-ins refresh it, and the ids of its children that the tree filters keep are recorded. */
    public void treeNode(Object nodeId) {
        treeModel.setCurrentNodeId(nodeId);
        fire(plugin -> {
            if (plugin instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) plugin).refreshNode(new RefreshNodeEvent(this, nodeId));
            }
        });
        List<QFilter> filters = new ArrayList<>(treeModel.getTreeFilter());
        filters.add(new QFilter("parent", "=", nodeId));
        List<Object> ids = new ArrayList<>();
        Store.query(parameter.getFormId(), filters.toArray(new QFilter[0])).forEach(row -> ids.add(row.getPkValue()));
        record("treeNodes", "ids", ids);
    }

    @Override
    protected void doOperation(String operateKey, OperationResult result) {
        if ("delete".equals(operateKey)) {
            for (Object id : selectedIds) {
                if (Store.delete(parameter.getFormId(), id)) {
                    result.getSuccessPkIds().add(id);
                }
            }
        } else if ("new".equals(operateKey)) {
            FormShowParameter shown = new FormShowParameter();
            shown.setFormId(parameter.getFormId());
            showForm(shown);
        }
    }
}
