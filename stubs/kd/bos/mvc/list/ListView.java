/*
 * Part of the stand-in host: the list of a form's records in the store. Opening it asks the list
 * plug-ins for their filters (setFilter) and records the ids of the rows shown; tree list plug-ins
 * get initTreeToolbar. Every plug-in hears the list toolbar "toolbarap". Operations work on the
 * selected rows: delete removes them from the store, new shows the form of a new record. The
 * columns are the metadata's "listColumns" as the plug-ins leave them (recorded). The filter
 * panel's common columns are the metadata's "filters" (recorded as "filterColumns" once the
 * plug-ins set them up), the main organisation "org.id" defaulting to the current one; the pick list of a filter field shows the records the plug-ins let in.
 * The rows are in the grid "billlistap"; a hyperlink in a shown row (billListHyperLinkClick) opens
 * its record unless cancelled. Enable sets the selected records' "enable" to "1".
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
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
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.HyperLinkClickArgs;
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
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<Object> shownIds = new ArrayList<>();
    private ListSelectedRow currentRow;

    public ListView(FormShowParameter parameter) {
        super(parameter);
        controlTypes.putIfAbsent("billlistap", "BillList");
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
        columns.stream().filter(column -> "org.id".equals(column.getFieldName()))
                .forEach(column -> column.setDefaultValue(String.valueOf(RequestContext.get().getOrgId())));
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
            shown.add(Map.of("fieldName", common.getFieldName(), "type", String.valueOf(common.getType()), "comboItems", items,
                    "defaultValue", common.getDefaultValue()));
        }
        record("filterColumns", "columns", shown);
        SetFilterEvent filters = new SetFilterEvent(this);
        fire(plugin -> {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).setFilter(filters);
            }
        });
        for (DynamicObject row : Store.query(parameter.getFormId(), filters.getCustomQFilters().toArray(new QFilter[0]))) {
            shownIds.add(row.getPkValue());
        }
        record("rows", "ids", shownIds);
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

    /** Selects rows: record ids, or {"id": record id, "entryId": entry row id} in a list of entry rows. */
    public void select(List<Object> rows) {
        selectedRows.clear();
        for (Object row : rows) {
            Object id = row instanceof Map ? ((Map<?, ?>) row).get("id") : row;
            Object entryId = row instanceof Map ? ((Map<?, ?>) row).get("entryId") : null;
            selectedRows.add(new ListSelectedRow(id instanceof Number ? ((Number) id).longValue() : id,
                    entryId instanceof Number ? ((Number) entryId).longValue() : entryId));
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The row whose hyperlink was clicked last, else the first selected row. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentRow != null ? currentRow : selectedRows.isEmpty() ? null : selectedRows.get(0);
    }

    /** A hyperlink in a field of the row-th shown row: the plug-ins hear it, then its record opens unless cancelled. */
    public void hyperlink(String fieldName, int row) {
        currentRow = new ListSelectedRow(shownIds.get(row));
        HyperLinkClickArgs args = new HyperLinkClickArgs(getControl("billlistap"), fieldName, row);
        fire(plugin -> {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).billListHyperLinkClick(args);
            }
        });
        if (!args.isCancel()) {
            BillShowParameter shown = new BillShowParameter();
            shown.setFormId(parameter.getFormId());
            shown.setPkId(currentRow.getPrimaryKeyValue());
            shown.setStatus(OperationStatus.VIEW);
            shown.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showForm(shown);
        }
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
            for (Object id : selectedRows.getPrimaryKeyValues()) {
                if (Store.delete(parameter.getFormId(), id)) {
                    result.getSuccessPkIds().add(id);
                }
            }
        } else if ("enable".equals(operateKey)) {
            for (Object id : selectedRows.getPrimaryKeyValues()) {
                DynamicObject record = Store.get(parameter.getFormId(), id);
                if (record != null) {
                    record.set("enable", "1");
                    result.getSuccessPkIds().add(Store.save(record));
                }
            }
        } else if ("new".equals(operateKey)) {
            FormShowParameter shown = new FormShowParameter();
            shown.setFormId(parameter.getFormId());
            showForm(shown);
        }
    }
}
