/*
 * Part of the stand-in host: the view of a form. It creates nothing by itself: the runner hands it
 * the plug-ins named for the form, and it fires the platform's events on them in the platform's
 * order. What a person would see is recorded, in order, as records of a type and its values.
 * The control of a custom control key is asked of the plug-ins (onGetControl) each time it is got;
 * so are the controls the plug-ins build at run time (loadCustomControlMetas), whose configuration
 * is recorded. A plug-in may give the form's data another entity type (getEntityType). The controls
 * a plug-in puts in a container before binding are recorded ("container": key, items).
 * Services: the client proxy records each field property set and control method called (a
 * spreadsheet also runs it), and a plug-in may add its own (a spreadsheet's event handler). The
 * entry operations that the form's metadata names ("entryOperations": {"key": "newentry|insertentry|
 * deleteentry:entry"}) work on that entry and its grid's selected rows; insertentry adds a child of
 * a tree entry's row.
 */
package kd.bos.mvc.form;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.entity.earlywarn.warn.EarlyWarnConditionCheckResult;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnConditionForm;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class FormView implements IFormView {

    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.ext.form.control.", "kd.bos.form.field.", "kd.bos.form.container.", "kd.bos.list.", "kd.bos.form.cardentry.", "kd.bos.form.spread.", "kd.bos.form.chart."};

    protected final FormShowParameter parameter;
    protected final AbstractFormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final JSONObject controlTypes;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, List<ItemClickListener>> itemClickListeners = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private List<Map<String, Object>> records = new ArrayList<>();
    private String recordedAs;
    private final Map<String, CloseCallBack> closeCallBacks = new HashMap<>();
    private final Set<String> customControls = new HashSet<>();
    private final Map<String, Object> confirmCallBacks = new HashMap<>();
    private final JSONObject entryOperations;
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final Map<List<?>, List<Object>> registered = new IdentityHashMap<>();
    private List<Map<String, Object>> registeredRecords;
    private IFormView parentView;
    private String pageId;
    private boolean closed;

    public FormView(FormShowParameter parameter) {
        this.parameter = parameter;
        this.model = new AbstractFormDataModel(parameter.getFormId(), args -> fire(plugin -> plugin.propertyChanged(args)));
        JSONObject types = Metadata.of(parameter.getFormId()).getJSONObject("controls");
        this.controlTypes = types == null ? new JSONObject() : types;
        JSONObject entryOperations = Metadata.of(parameter.getFormId()).getJSONObject("entryOperations");
        this.entryOperations = entryOperations == null ? new JSONObject() : entryOperations;
        addService(IClientViewProxy.class, new IClientViewProxy() {
            public void setFieldProperty(String key, String property, Object value) {
                record("fieldProperty", "key", key, "property", property, "value", value);
            }

            public void invokeControlMethod(String key, String method, Object... args) {
                record("clientMethod", "key", key, "method", method, "args", Arrays.asList(args));
                if (getControl(key) instanceof Spread) {
                    ((Spread) getControl(key)).clientMethod(method, args.length > 0 ? args[0] : null);
                }
            }
        });
    }

    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    /** Opens the form: false when a plug-in cancels it in preOpenForm. Data, when given, fills the new entity. */
    public boolean open(JSONObject data) {
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        fire(plugin -> plugin.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            String cancelForm = preOpen.getCancelFormShowParameter();
            record("cancelled", "message", preOpen.getCancelMessage(), "cancelForm", cancelForm == null ? null : JSON.parseObject(cancelForm));
            return false;
        }
        afterPreOpen(data);
        return true;
    }

    /** The opening's events after preOpenForm; tests that begin behind a licence check start here. */
    public void afterPreOpen(JSONObject data) {
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
        fire(plugin -> plugin.loadCustomControlMetas(metas));
        metas.getItems().forEach(meta -> {
            record("controlMetadata", "key", meta.get("key"), "config", meta);
            addCustomControlKeys(meta);
        });
        fire(AbstractFormPlugin::initialize);
        registerListeners();
        GetEntityTypeEventArgs entityType = new GetEntityTypeEventArgs(model.getDataEntityType());
        fire(plugin -> plugin.getEntityType(entityType));
        if (entityType.getNewEntityType() != null) {
            model.setDataEntityType(entityType.getNewEntityType());
        }
        loadData(data);
        fire(plugin -> plugin.beforeBindData(new EventObject(this)));
        controls.forEach((key, control) -> {
            if (control instanceof Container && !((Container) control).getItems().isEmpty()) {
                List<String> items = new ArrayList<>();
                ((Container) control).getItems().forEach(item -> items.add(item.getKey() + ":" + item.getClass().getSimpleName()));
                record("container", "key", key, "items", items);
            }
        });
        fire(plugin -> plugin.afterBindData(new EventObject(this)));
    }

    /**
     * The plug-ins register their listeners, as the platform has them do before each request: the
     * listeners of their last registering are dropped first, and records the first one made are not
     * made again.
     */
    public void registerListeners() {
        registered.forEach((list, added) -> list.removeIf(listener -> added.stream().anyMatch(item -> item == listener)));
        Map<List<?>, Integer> sizes = new IdentityHashMap<>();
        listenerLists().forEach(list -> sizes.put(list, list.size()));
        int from = records.size();
        fire(plugin -> plugin.registerListener(new EventObject(this)));
        registered.clear();
        listenerLists().forEach(list -> registered.put(list, new ArrayList<>(list.subList(sizes.getOrDefault(list, 0), list.size()))));
        if (registeredRecords == null) {
            registeredRecords = new ArrayList<>(records.subList(from, records.size()));
        } else {
            records.subList(from, records.size()).removeIf(registeredRecords::contains);
        }
    }

    /** The listener lists of the view and of its controls. */
    private List<List<?>> listenerLists() {
        List<List<?>> lists = new ArrayList<>(itemClickListeners.values());
        for (Control control : controls.values()) {
            for (Class<?> type = control.getClass(); type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (field.getName().endsWith("Listeners") && List.class.isAssignableFrom(field.getType())) {
                        try {
                            field.setAccessible(true);
                            lists.add((List<?>) field.get(control));
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
        }
        return lists;
    }

    /** A control built at run time: it and its controls are asked of the plug-ins. */
    private void addCustomControlKeys(Map<?, ?> meta) {
        customControls.add(String.valueOf(meta.get("key")));
        if (meta.get("items") instanceof List) {
            ((List<?>) meta.get("items")).forEach(item -> addCustomControlKeys((Map<?, ?>) item));
        }
    }

    /** Creates the form's new data (createNewData, then afterCreateNewData). */
    protected void loadData(JSONObject data) {
        fire(plugin -> plugin.createNewData(new BizDataEventArgs(this)));
        model.setDataEntity(Store.fromJson(model.getDataEntityType(), data == null ? new JSONObject() : data));
        Store.link(model.getDataEntity());
        fire(plugin -> plugin.afterCreateNewData(new EventObject(this)));
    }

    /** Fires an event on each plug-in; a business exception stops it and its message is shown. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            try {
                event.accept(plugin);
            } catch (KDBizException e) {
                record("exception", "text", e.getMessage());
                return;
            }
        }
    }

    /** Adds a record of what a person would see: its type, then name and value pairs. */
    public void record(String type, Object... namesAndValues) {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("type", type);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            record.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        if (recordedAs != null) {
            record.put("view", recordedAs);
        }
        records.add(record);
    }

    /** This view, the opener, records into the view it opened, each record marked "view": "parent". */
    public void recordInto(FormView opened) {
        records = opened.records;
        recordedAs = "parent";
    }

    public List<Map<String, Object>> getRecords() {
        return records;
    }

    public boolean isClosed() {
        return closed;
    }

    public void addItemClickListener(String toolbarKey, ItemClickListener listener) {
        itemClickListeners.computeIfAbsent(toolbarKey, key -> new ArrayList<>()).add(listener);
    }

    /** A click: beforeClick to each listener, then click unless one cancelled. */
    public void click(String key) {
        Control control = getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(control);
        control.getClickListeners().forEach(listener -> listener.beforeClick(before));
        if (before.isCancel()) {
            return;
        }
        control.click();
    }

    /** A toolbar item: beforeItemClick, then itemClick and the item's operation unless cancelled. */
    public void itemClick(String toolbarKey, String itemKey, String operationKey) {
        Control toolbar = getControl(toolbarKey);
        List<ItemClickListener> listeners = itemClickListeners.getOrDefault(toolbarKey, new ArrayList<>());
        BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey, operationKey);
        listeners.forEach(listener -> listener.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        listeners.forEach(listener -> listener.itemClick(new ItemClickEvent(toolbar, itemKey, operationKey)));
        if (operationKey != null && !operationKey.isEmpty()) {
            invokeOperation(operationKey);
        }
    }

    /** A base data field's select list: its listeners narrow it (or cancel it), then the ids it shows are recorded. */
    public void f7(String key, int row) {
        BasedataEdit field = getControl(key);
        String entry = entryOf(key);
        DynamicObject owner = entry == null ? model.getDataEntity() : model.getEntryRowEntity(entry, row);
        DynamicProperty property = owner.getDataEntityType().getProperty(key);
        ListShowParameter list = new ListShowParameter();
        list.setFormId(property == null ? key : property instanceof DynamicCollectionProperty
                ? ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType().getProperty("fbasedataid").getRefEntity()
                : property.getRefEntity());
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(field, property, row, list);
        for (BeforeF7SelectListener listener : field.getBeforeF7SelectListeners()) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            return;
        }
        List<QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
        filters.add(list.getListFilterParameter().getFilter());
        List<Object> ids = new ArrayList<>();
        Store.query(list.getFormId(), filters.toArray(new QFilter[0])).forEach(record -> ids.add(record.getPkValue()));
        record("f7", "formId", list.getFormId(), "rows", ids);
    }

    /**
     * Rows picked in a base data field's select list: the field of the row and of the rows after it
     * (new ones where there are none) takes one each, then the after-select listeners hear it.
     */
    public void f7Selected(String key, int row, List<Object> picked) {
        String entry = entryOf(key);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (int i = 0; i < picked.size(); i++) {
            DynamicProperty property = model.getDataEntityType().getProperty(entry == null ? key : entry);
            DynamicObject record = Store.query(entry == null ? property.getRefEntity()
                    : ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType().getProperty(key).getRefEntity(),
                    new QFilter[] {new QFilter("id", "=", picked.get(i))}).stream().findFirst().orElse(null);
            ListSelectedRow selected = new ListSelectedRow(picked.get(i));
            selected.setName(record == null ? null : record.getString("name"));
            rows.add(selected);
            while (entry != null && model.getEntryRowCount(entry) <= row + i) {
                model.createNewEntryRow(entry);
            }
            model.setValue(key, picked.get(i), entry == null ? 0 : row + i);
        }
        BasedataEdit field = getControl(key);
        AfterF7SelectEvent event = new AfterF7SelectEvent(field, rows, row);
        field.getAfterF7SelectListeners().forEach(listener -> listener.afterF7Select(event));
    }

    /** A base data field's quick add: its listeners prepare the new record's form, which is then shown. */
    public void quickAddNew(String key) {
        BasedataEdit field = getControl(key);
        DynamicProperty property = model.getDataEntityType().getProperty(key);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(property == null ? key : property.getRefEntity());
        parameter.setStatus(OperationStatus.ADDNEW);
        field.getBeforeQuickAddNewListeners().forEach(listener -> listener.beforeQuickAddNew(new BeforeQuickAddNewEvent(field, parameter)));
        showForm(parameter);
    }

    /** The entry (or sub-entry) that declares a field, or null for a head field. */
    private String entryOf(String field) {
        return entryOf(model.getDataEntityType(), field);
    }

    private static String entryOf(DynamicObjectType type, String field) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                String subEntry = entryOf(itemType, field);
                if (itemType.getProperty(field) != null || subEntry != null) {
                    return itemType.getProperty(field) != null ? property.getName() : subEntry;
                }
            }
        }
        return null;
    }

    /** A person deletes a row of an entry: afterDeleteRow follows. */
    public void deleteRow(String entryKey, int row) {
        model.getEntryEntity(entryKey).remove(row);
        model.renumber(entryKey);
        fire(plugin -> plugin.afterDeleteRow(new AfterDeleteRowEventArgs(entryKey, new int[]{row})));
    }

    public void selectRows(String key, int... rows) {
        ((EntryGrid) getControl(key)).selectRows(rows);
    }

    /**
     * A click on an entry row: it becomes the entry's selected and current row, the field (may be
     * null) its focus; on a card entry it is ticked, or unticked when it was, within the selection.
     */
    public void rowClick(String key, int row, String field) {
        EntryGrid grid = getControl(key);
        if (grid instanceof CardEntry) {
            int[] selected = grid.getSelectRows();
            boolean ticked = Arrays.stream(selected).anyMatch(index -> index == row);
            grid.selectRows(ticked ? Arrays.stream(selected).filter(index -> index != row).toArray() : IntStream.concat(Arrays.stream(selected), IntStream.of(row)).sorted().toArray());
        } else {
            grid.selectRows(row);
        }
        grid.setFocusField(field);
        grid.setFocusRow(row);
        model.setEntryCurrentRowIndex(key, row);
        grid.getRowClickListeners().forEach(listener -> listener.entryRowClick(new RowClickEvent(grid, row)));
    }

    /** A tick of a progress bar: its listeners hear it, and the progress they set is recorded. */
    public void progress(String key) {
        ProgressBar bar = getControl(key);
        ProgressEvent event = new ProgressEvent(bar);
        bar.getProgressListeners().forEach(listener -> listener.onProgress(event));
        record("progress", "key", key, "value", event.getProgress());
    }

    public void tabSelect(String key, String tabKey) {
        Tab tab = getControl(key);
        tab.getTabSelectListeners().forEach(listener -> listener.tabSelected(new TabSelectEvent(tab, tabKey)));
    }

    public void customEvent(String key, String eventName, String eventArgs) {
        fire(plugin -> plugin.customEvent(new CustomEventArgs(getControl(key), key, eventName, eventArgs)));
    }

    public void clientCallBack(String name) {
        clientCallBack(name, null);
    }

    /** A client call-back comes back with what the client sends (may be null). */
    public void clientCallBack(String name, Map<String, Object> param) {
        fire(plugin -> plugin.clientCallBack(new ClientCallBackEvent(this, name, param)));
    }

    /** The host's confirming of an early-warning condition: each condition form's params and check. */
    public void earlyWarnCheck() {
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof IEarlyWarnConditionForm) {
                IEarlyWarnConditionForm form = (IEarlyWarnConditionForm) plugin;
                EarlyWarnConditionCheckResult result = form.checkCustomParams();
                record("earlyWarnCondition", "customParams", form.getCustomParams(), "code", result.getCode(), "message", result.getMessage());
            }
        }
    }

    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate(operateKey, this);
        operate.setOption(option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(plugin -> plugin.beforeDoOperation(before));
        record("operation", "key", operateKey, "cancelled", before.isCancel());
        if (before.getCancelMessage() != null) {
            records.get(records.size() - 1).put("cancelMessage", before.getCancelMessage());
        }
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        doOperation(operateKey, result);
        fire(plugin -> plugin.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result)));
        return result;
    }

    /** The operation's own work: a dynamic form's own are those on the rows of its entry "entryentity", when the form declares it. */
    protected void doOperation(String operateKey, OperationResult result) {
        if (entryOperations.containsKey(operateKey)) {
            entryOperation(entryOperations.getString(operateKey).split(":"));
            return;
        }
        if (operateKey.matches("newentry|insertentry|deleteentry") && model.getDataEntity().getDynamicObjectType().getProperty("entryentity") == null) {
            result.setSuccess(false);
            result.setMessage("No entry \"entryentity\" on " + getEntityId());
            record("operation", "key", operateKey, "refused", result.getMessage());
            return;
        }
        Control grid = getControl("entryentity");
        int[] selected = grid instanceof EntryGrid ? ((EntryGrid) grid).getSelectRows() : new int[0];
        if ("newentry".equals(operateKey) || "insertentry".equals(operateKey)) {
            int row = model.insertEntryRowAt("entryentity", "insertentry".equals(operateKey) && selected.length > 0 ? selected[0] : -1);
            fire(plugin -> plugin.afterAddRow(new AfterAddRowEventArgs("entryentity", row)));
        } else if ("deleteentry".equals(operateKey)) {
            int[] rows = Arrays.stream(selected).boxed().sorted(java.util.Collections.reverseOrder()).mapToInt(Integer::intValue).toArray();
            Arrays.stream(rows).forEach(row -> model.getEntryEntity("entryentity").remove(row));
            model.renumber("entryentity");
            fire(plugin -> plugin.afterDeleteRow(new AfterDeleteRowEventArgs("entryentity", rows)));
        }
    }

    /** An entry operation the metadata names, as {type, entry}. */
    private void entryOperation(String[] operation) {
        DynamicObjectCollection rows = model.getEntryEntity(operation[1]);
        EntryGrid grid = getControl(operation[1]);
        int[] selected = grid.getSelectRows();
        int row;
        if ("deleteentry".equals(operation[0])) {
            List<Object> ids = new ArrayList<>();
            Arrays.stream(selected).forEach(index -> ids.add(rows.get(index).getPkValue()));
            rows.removeIf(entry -> ids.contains(entry.getPkValue()) || ids.contains(entry.get("pid")) && ids.add(entry.getPkValue()));
            row = selected.length == 0 || rows.isEmpty() ? -1 : Math.max(selected[0] - 1, 0);
        } else {
            row = "insertentry".equals(operation[0]) && selected.length > 0 ? model.insertEntryRow(operation[1], selected[0]) : model.createNewEntryRow(operation[1]);
        }
        grid.selectRows(row < 0 ? new int[0] : new int[]{row});
        model.setEntryCurrentRowIndex(operation[1], Math.max(row, 0));
    }

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    /** The entity of the form's data: the form's own id. */
    public String getEntityId() {
        return parameter.getFormId();
    }

    public AbstractFormDataModel getModel() {
        return model;
    }

    public IFormView getParentView() {
        return parentView;
    }

    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return pageCache.get(key);
            }

            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    /**
     * The control of that key: for a custom key the one a plug-in gives in onGetControl, else one
     * of the type the form's metadata names for it (a button when none; "Button:query" a button
     * that does the operation query).
     */
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (customControls.contains(key)) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            fire(plugin -> plugin.onGetControl(args));
            if (args.getControl() != null) {
                return (T) args.getControl();
            }
        }
        return (T) controls.computeIfAbsent(key, name -> {
            Control control = new Button();
            String[] declared = String.valueOf(controlTypes.getString(name)).split(":");
            String type = controlTypes.getString(name) == null ? null : declared[0];
            for (String prefix : CONTROL_PACKAGES) {
                try {
                    control = type == null ? control : (Control) Class.forName(prefix + type).getConstructor().newInstance();
                    break;
                } catch (ReflectiveOperationException e) {
                    // not in this package
                }
            }
            control.setKey(name);
            control.setView(this);
            if (declared.length > 1) {
                ((Button) control).setOperationKey(declared[1]);
            }
            return control;
        });
    }

    public void setVisible(Boolean visible, String... keys) {
        record("visible", "keys", Arrays.asList(keys), "value", visible);
    }

    public void setEnable(Boolean enable, String... keys) {
        record("enable", "keys", Arrays.asList(keys), "value", enable);
    }

    public void setEnable(Boolean enable, int row, String... keys) {
        record("enable", "keys", Arrays.asList(keys), "value", enable, "row", row);
    }

    /** Shows the model's values again: recorded with the key refreshed (the whole form when none). */
    public void updateView() {
        record("updateView", "key", null);
    }

    /** Shows a control again; an entry grid packages its rows for the client. */
    public void updateView(String key) {
        record("updateView", "key", key);
        if (getControl(key) instanceof EntryGrid) {
            ((EntryGrid) getControl(key)).packageRows(model.getEntryEntity(key));
        }
    }

    public void showTipNotification(String message) {
        record("notification", "kind", "tip", "text", message);
    }

    public void showErrorNotification(String message) {
        record("notification", "kind", "error", "text", message);
    }

    public void showSuccessNotification(String message) {
        record("notification", "kind", "success", "text", message);
    }

    public void showSuccessNotification(String message, Integer duration) {
        showSuccessNotification(message);
    }

    public void showMessage(String message) {
        showMessage(message, null, MessageTypes.Default);
    }

    public void showMessage(String message, String detail, MessageTypes type) {
        record("message", "kind", type, "text", message, "detail", detail);
    }

    public void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, options, ConfirmTypes.Default, null);
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, options, ConfirmTypes.Default, listener);
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        record("confirm", "text", message, "options", options, "callBackId", listener == null ? null : listener.getCallBackId());
        if (listener != null) {
            confirmCallBacks.put(listener.getCallBackId(), listener.getPlugin());
        }
    }

    /** Records the shown form; its close call-back goes to the plug-in that asked for it. */
    public void showForm(FormShowParameter shown) {
        CloseCallBack callBack = shown.getCloseCallBack();
        record("showForm", "formId", shown.getFormId(), "showType", shown.getOpenStyle().getShowType(), "targetKey", shown.getOpenStyle().getTargetKey(),
                "params", shown.getCustomParams(), "closeCallBack", callBack == null ? null : callBack.getActionId());
        if (shown.getCaption() != null) {
            records.get(records.size() - 1).put("caption", shown.getCaption());
        }
        if (shown.getOpenStyle().getCustParam() != null && !shown.getOpenStyle().getCustParam().isEmpty()) {
            records.get(records.size() - 1).put("custParam", shown.getOpenStyle().getCustParam());
        }
        if (shown instanceof ListShowParameter) {
            ListShowParameter list = (ListShowParameter) shown;
            records.get(records.size() - 1).put("list", Map.of("billFormId", list.getBillFormId(), "multiSelect", list.isMultiSelect(),
                    "selectedRows", Arrays.asList(list.getSelectedRows()), "linkQueryPkIds", list.getLinkQueryPkIdCollection()));
        }
        if (shown instanceof ListShowParameter) {
            ListFilterParameter filters = ((ListShowParameter) shown).getListFilterParameter();
            List<String> texts = new ArrayList<>();
            filters.getQFilters().forEach(filter -> texts.add(String.valueOf(filter)));
            if (filters.getFilter() != null) {
                texts.add(String.valueOf(filters.getFilter()));
            }
            records.get(records.size() - 1).put("filters", texts);
        }
        if (callBack != null) {
            closeCallBacks.put(callBack.getActionId(), callBack);
        }
    }

    /**
     * A shown form closed with that action id: its opener's plug-in gets closedCallBack; a call-back
     * whose controller is a function of the event (a control's) gets the event.
     */
    @SuppressWarnings("unchecked")
    public void closed(String actionId, Object returnData) {
        CloseCallBack callBack = closeCallBacks.get(actionId);
        ClosedCallBackEvent event = new ClosedCallBackEvent(this, actionId, returnData);
        if (callBack != null && callBack.getController() instanceof Consumer) {
            ((Consumer<ClosedCallBackEvent>) callBack.getController()).accept(event);
            return;
        }
        String controller = callBack == null ? null : callBack.getControllerClassName();
        fire(plugin -> {
            if (controller == null || controller.equals(plugin.getClass().getName())) {
                plugin.closedCallBack(event);
            }
        });
    }

    /** A confirm box closed: the plug-in its listener names (every plug-in when none) gets confirmCallBack. */
    public void confirmed(String callBackId, MessageBoxResult result) {
        Object listener = confirmCallBacks.get(callBackId);
        fire(plugin -> {
            if (listener == null || listener == plugin) {
                plugin.confirmCallBack(new MessageBoxClosedEvent(this, callBackId, result));
            }
        });
    }

    public void addService(Class<?> type, Object service) {
        services.put(type, service);
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        return (T) services.get(type);
    }

    /** A spreadsheet control posts an event with its invoke params to the view's spreadsheet handler. */
    public void spreadEvent(String key, String event, LinkedHashMap<String, Object> invokeParams) {
        Spread spread = getControl(key);
        SpreadPostDataInfo data = new SpreadPostDataInfo();
        data.setInvokeParams(invokeParams);
        spread.setPostDataInfo(data);
        ISpreadAction action = getService(ISpreadAction.class);
        SpreadEvent spreadEvent = new SpreadEvent(spread);
        switch (event) {
            case "askExecute" -> action.askExecute(spreadEvent);
            case "invokePluginMethod" -> action.invokePluginMethod(spreadEvent);
            case "selectedSpread" -> action.selectedSpread(spreadEvent);
            case "updateCellValue" -> action.updateCellValue(spreadEvent);
            case "cellIsLocked" -> action.cellIsLocked(spreadEvent);
            default -> throw new IllegalArgumentException("spread event " + event);
        }
    }

    public void addClientCallBack(String name) {
        record("clientCallBack", "name", name);
    }

    public void returnDataToParent(Object data) {
        record("returnData", "data", data);
    }

    /** Sends another view's changes to the client: its form and data are recorded. */
    public void sendFormAction(IFormView view) {
        record("sendFormAction", "formId", view.getFormShowParameter().getFormId(), "data", view.getModel().getDataEntity());
    }

    public void updateControlMetadata(String key, Map<String, Object> config) {
        record("controlMetadata", "key", key, "config", config);
    }

    public void addCustomControls(String... keys) {
        customControls.addAll(Arrays.asList(keys));
    }

    public String getPageId() {
        return pageId != null ? pageId : parameter.getFormId() + "_" + Integer.toHexString(System.identityHashCode(this));
    }

    /** Gives the view the page id a script names. */
    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    /** Of the open views only the parent is known here. */
    public IFormView getView(String pageId) {
        return parentView != null && parentView.getPageId().equals(pageId) ? parentView : null;
    }

    public void showLoading(LocaleString text) {
        record("loading", "text", text == null ? null : text.getLocaleValue());
    }

    public void hideLoading() {
        record("loading", "text", null);
    }

    /** Fires beforeClosed; closes unless a plug-in cancels. */
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        fire(plugin -> plugin.beforeClosed(before));
        if (!before.isCancel()) {
            closed = true;
            record("close", "checkDataChange", before.isCheckDataChange());
        }
    }
}
