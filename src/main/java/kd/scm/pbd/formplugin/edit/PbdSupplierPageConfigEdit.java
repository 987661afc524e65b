/*
 * Lets a user configure, for the document form named in the "type" field, which tabs and fields
 * are enabled, visible, locked or mandatory, using the tab grid "tabentry" and its nested field
 * grid "fieldentry". The two grids are built from the target form's runtime layout:
 * getTabsAndFields collects the visible tab pages and the fields under them, setTabEntry orders
 * the tabs and adds rows, and setFieldEntry fills each field row. After a saved record loads,
 * refreshConfig keeps the saved flags by tab and field id, rebuilds the grids from the current
 * layout, and writes the flags back. For the supplier page config, a filter grid bound to the
 * chosen entity is saved to two text fields before save and restored after binding. For the
 * question and registration configs, the qualification type fills an attachment column, and a
 * toolbar item copies field settings of the current tab into other question config records.
 */
package kd.scm.pbd.formplugin.edit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.treebuilder.FilterFieldBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.AttachmentUtil;
import kd.scm.common.util.BillFormUtil;

/**
 * 供应商页面配置界面插件
 */
public final class PbdSupplierPageConfigEdit extends AbstractBasePlugIn {

    /**
     * Writes the tab counts and ordering results from setTabEntry and getTabsAndFields to the log.
     */
    private Log log = LogFactory.getLog(this.getClass());
    /**
     * 供应商页面配置
     */
    private static final String CONFIGNUMBER_REG = "pbd_supplierpageconfig";
    /**
     * 问卷配置
     */
    private static final String CONFIGNUMBER_QUESTIONS = "pbd_questionconfig";

    /**
     * 供应商注册配置
     */
    private static final String CONFIGNUMBER_SUPREG = "pbd_supplierregconfig";

    /**
     * 注册监听事件
     *
     * @param e 事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this toolbar so that its item clicks, such as "preview" and "synfieldsconfig",
        // reach this plugin's item handlers.
        this.addItemClickListeners("advcontoolbarap1");
    }

    /**
     * 属性变化事件
     *
     * @param e 事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyKey = e.getProperty().getName();
        String entityId = this.getView().getEntityId();
        // Row index of the first change; it only matters for entry fields such as
        // qualificationtype, and a header change like "type" ignores it.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if ("type".equals(propertyKey)) {
            String newType = e.getChangeSet()[0].getNewValue().toString();
            // Changing the type rebuilds the tab and field grids and discards the settings in the
            // old rows; a page config's filter grid is rebuilt for the new entity too.
            this.setTabEntry(newType);
            // Only the supplier page config has a filter grid. The other config entities rebuild
            // the tab and field grids only.
            if (CONFIGNUMBER_REG.equals(entityId)) {
                this.setFilterGrid(newType);
            }
        }
        // The qualification handling below applies to the question and registration configs, whose
        // "entryentity" rows carry a qualification type and its attachments.
        if (CONFIGNUMBER_QUESTIONS.equals(entityId) || CONFIGNUMBER_SUPREG.equals(entityId)) {
            switch (propertyKey) {
                case "qualificationtype": {
                    DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
                    if (newValue != null) {
                        long qualificationTypeId = newValue.getLong("id");
                        // Loads the full qualification type record so that its
                        // "qualificationattach" collection can be copied into the changed row's
                        // "qualificationatt" column.
                        DynamicObject bd_qualification_type = BusinessDataServiceHelper.loadSingle(qualificationTypeId, "bd_qualification_type");
                        DynamicObjectCollection qualificationattach = bd_qualification_type.getDynamicObjectCollection("qualificationattach");
                        DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                        entryentity.get(rowIndex).set("qualificationatt", qualificationattach);
                    } else {
                        // Clearing the qualification type also clears the row's attachments, so
                        // the row keeps no files from the previous type.
                        DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                        entryentity.get(rowIndex).set("qualificationatt", null);
                    }
                    // The values were set on the data entity directly rather than through the
                    // model, so the grid is refreshed explicitly to show them.
                    this.getView().updateView("entryentity");
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * 创建数据后事件
     *
     * @param e 事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new record builds the grids from whatever "type" it starts with. A blank type leaves
        // the tab grid empty.
        this.loadTabAndFieldsConfig();
    }

    /**
     * 绑定数据后事件
     *
     * @param e 事件
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String entityId = this.getView().getEntityId();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object configchange = customParams.get("configchange");
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        // The save button is shown when the form was opened with a "configchange" parameter or
        // when the record is unsaved (primary key 0). It is hidden in every other case, such as a
        // saved record opened normally.
        if (configchange != null || (pkValue != null && Long.parseLong(pkValue.toString()) == 0L)) {
            this.getView().setVisible(true, "bar_save");
        } else {
            this.getView().setVisible(false, "bar_save");
        }
        if (CONFIGNUMBER_REG.equals(entityId)) {
            // The grid must first be bound to the type's entity and its columns, because
            // setFilterGrid clears the grid. Only after that can the saved condition be restored.
            this.setFilterGrid(this.getType());
            this.setFilterGridvalue();
        }
    }

    /**
     * 操作后事件
     *
     * @param afterDoOperationEventArgs 事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("save".equals(operateKey)) {
            this.getView().updateView();
        }
        if ("qualificationtypelist".equals(operateKey)) {
            this.getView().showForm(BillFormUtil.assembleShowListFormParam("bd_qualification_type", null, null));
        }
    }

    /**
     * 设置过滤框的值
     */
    private void setFilterGridvalue() {
        // "conditiontext_tag" holds the FilterCondition as JSON, written by saveConditionToText.
        // When it is blank, the grid is left as setFilterGrid built it.
        Object filterObj = this.getModel().getValue("conditiontext_tag");
        FilterCondition filterCondition = null;
        if (!StringUtils.isBlank(filterObj)) {
            filterCondition = SerializationUtils.fromJsonString(filterObj.toString(), FilterCondition.class);
        }
        if (filterCondition != null) {
            FilterGrid filterGrid = this.getView().getControl("filtergridap");
            filterGrid.SetValue(filterCondition);
        }
    }

    /**
     * 设置过滤框的实体和过滤字段
     *
     * @param entityNumber
     */
    private void setFilterGrid(String entityNumber) {
        // A blank entity number leaves the grid exactly as it was.
        if (StringUtils.isNotBlank(entityNumber)) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            FilterFieldBuildOption option = new FilterFieldBuildOption();
            List<Map<String, Object>> cols = FormTreeBuilder.buildFilterColumns(entityType, option);
            FilterGrid filterGrid = this.getView().getControl("filtergridap");
            // The old rows and field lists are cleared before the grid is switched to the new
            // entity, so no conditions on the previous entity's fields remain.
            clearFilterGrid();
            filterGrid.setEntityNumber(entityNumber);
            filterGrid.setFilterColumns(cols);
            this.getView().updateView("filtergridap");
        }
    }

    /**
     * 清空过滤框
     */
    private void clearFilterGrid() {
        FilterGrid filterGrid = this.getView().getControl("filtergridap");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition condition = filterGridState.getFilterCondition();
        // The condition's rows are emptied in place and pushed back with SetValue; then the column
        // and field-key lists are emptied too.
        condition.getFilterRow().clear();
        filterGrid.SetValue(condition);
        filterGrid.getFieldColumns().clear();
        filterGrid.getFilterFieldKeys().clear();
    }

    /**
     * 操作前事件
     *
     * @param args 事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation key comes from the operation object that raised the event.
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        String entityId = this.getView().getEntityId();
        if ("save".equals(operateKey)) {
            if (CONFIGNUMBER_QUESTIONS.equals(entityId) || CONFIGNUMBER_SUPREG.equals(entityId)) {
                // Each row's attachments, copied earlier from the qualification type, are passed
                // to AttachmentUtil.reUploadAtt into a new collection that belongs to this row,
                // and that collection replaces them before the save. Rows with no attachments are
                // left as they are.
                DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                for (DynamicObject entryRow : entryentity) {
                    DynamicObjectCollection qualificationatt = entryRow.getDynamicObjectCollection("qualificationatt");
                    if (qualificationatt != null && !qualificationatt.isEmpty()) {
                        DynamicObjectCollection newQualificationatt = new DynamicObjectCollection(qualificationatt.getDynamicObjectType(), entryRow);
                        AttachmentUtil.reUploadAtt(qualificationatt, newQualificationatt);
                        entryRow.set("qualificationatt", newQualificationatt);
                    }
                }
            }
            //供应商页面配置-保存过滤条件
            else if (CONFIGNUMBER_REG.equals(entityId)) {
                // The grid's condition is stored in two forms: a serialized QFilter in
                // "filtertext_tag" and the FilterCondition JSON in "conditiontext_tag", which is
                // what setFilterGridvalue reads back. Writing both here, before the save runs,
                // puts them in the saved record.
                FilterCondition filterCondition = this.getFilterCondition();
                this.saveFilterToText(filterCondition);
                this.saveConditionToText(filterCondition);
            }
        }
    }

    /**
     * 取保存的过滤条件
     *
     * @return
     */
    private QFilter getFilterGrid() {
        // Rebuilds the QFilter saved by saveFilterToText; it returns null when nothing was saved.
        String filtertext_tag = this.getModel().getDataEntity(true).getString("filtertext_tag");
        if (StringUtils.isBlank(filtertext_tag)) {
            return null;
        }
        return QFilter.fromSerializedString(filtertext_tag);
    }

    /**
     * 取过滤框的过滤条件
     *
     * @return
     */
    private FilterCondition getFilterCondition() {
        FilterGrid filterGrid = this.getControl("filtergridap");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        return filterGridState.getFilterCondition();
    }

    /**
     * 保存过滤条件生成的QFilter到文本
     *
     * @param condition
     */
    private void saveFilterToText(FilterCondition condition) {
        // Field names in the condition are resolved against the entity of the configured type. If
        // FilterBuilder produces no QFilter, "filtertext_tag" is set to null.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(this.getType());
        FilterBuilder filterBuilder = new FilterBuilder(entityType, condition);
        filterBuilder.buildFilter();
        QFilter qFilter = filterBuilder.getQFilter();
        String filtertext = null;
        if (qFilter != null) {
            filtertext = qFilter.toSerializedString();
        }
        this.getModel().setValue("filtertext_tag", filtertext);
    }

    /**
     * 取单据类型
     *
     * @return
     */
    private String getType() {
        // "type" holds the number of the configured form. It is used as the entity number for
        // metadata, the filter grid and the preview form id.
        return this.getModel().getDataEntity(true).getString("type");
    }

    /**
     * 保存过滤条件到文本
     *
     * @param filterCondition
     */
    private void saveConditionToText(FilterCondition filterCondition) {
        String conditionstr = null;
        // A null condition stores null rather than an empty JSON string.
        if (filterCondition != null) {
            conditionstr = SerializationUtils.toJsonString(filterCondition);
        }
        this.getModel().setValue("conditiontext_tag", conditionstr);
    }

    /**
     * 菜单单击前事件
     *
     * @param evt 事件
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if ("synfieldsconfig".equals(itemKey)) {
            // Opens a list of records of this form's own entity as the sync targets, with a close
            // callback that hands the selection to closedCallBack.
            String entityName = this.getModel().getDataEntity(true).getDataEntityType().getName();
            ListShowParameter parameter = ShowFormHelper.createShowListForm(entityName, true, 0, true);
            //传递同步字段配置参数
            parameter.setCustomParam("param", "synfieldsconfig");
            //设置权限控制使用组织
            parameter.setUseOrgId(RequestContext.get().getOrgId());
            //设置关闭回调
            parameter.setCloseCallBack(new CloseCallBack(this, "synfieldsconfig"));
            // Limits the list to base data records that the current user's organization may use.
            QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter(entityName, RequestContext.get().getOrgId());
            parameter.getListFilterParameter().getQFilters().add(qFilter);
            //打开界面
            this.getView().showForm(parameter);
        }
    }

    /**
     * 关闭回调事件
     *
     * @param closedCallBackEvent 事件参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("synfieldsconfig".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                EntryGrid tabEntryGrid = this.getControl("tabentry");
                EntryGrid fieldEntryGrid = this.getControl("fieldentry");
                // The source is the selected tab row and the selected rows of its field grid.
                int[] tabSelectRows = tabEntryGrid.getSelectRows();
                int[] fieldSelectRows = fieldEntryGrid.getSelectRows();
                // With no tab row selected, the first tab (index 0) is the source.
                int tabIndex = 0;
                if (tabSelectRows != null && tabSelectRows.length != 0) {
                    tabIndex = tabSelectRows[0];
                }
                ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;
                Object[] primaryKeyValues = listSelectedRows.getPrimaryKeyValues();
                // The selected records are loaded as "pbd_questionconfig", whatever this form's
                // own entity is.
                Map<Object, DynamicObject> pbd_questionconfigs = BusinessDataServiceHelper.loadFromCache(primaryKeyValues, CONFIGNUMBER_QUESTIONS);
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                DynamicObjectCollection tabEntry = dataEntity.getDynamicObjectCollection("tabentry");
                DynamicObject tabRow = tabEntry.get(tabIndex);
                String tabno = tabRow.getString("tabno");
                int seq = tabRow.getInt("seq");
                DynamicObjectCollection fieldEntry = tabRow.getDynamicObjectCollection("fieldentry");
                // Maps each selected field's fieldno to seven values by position: 0 visible, 1
                // lock, 2 mustinput, 3 fieldname, 4 fieldid, 5 visible status, 6 lock status. The
                // flags are kept as strings and turned back with Boolean.valueOf, so "true" gives
                // true and anything else gives false.
                Map<String, List<String>> fieldsStatusMap = new HashMap<>(16);
                // Indices are rows of the source tab's field grid. If two selected rows share a
                // fieldno, the later one wins.
                for (int fieldIndex : fieldSelectRows) {
                    DynamicObject fieldRow = fieldEntry.get(fieldIndex);
                    String fieldNo = fieldRow.getString("fieldno");
                    List<String> statusList = new ArrayList<>(10);
                    statusList.add(fieldRow.getString("visible"));
                    statusList.add(fieldRow.getString("lock"));
                    statusList.add(fieldRow.getString("mustinput"));
                    statusList.add(fieldRow.getString("fieldname"));
                    statusList.add(fieldRow.getString("fieldid"));
                    statusList.add(fieldRow.getString("fieldvisiblestatus"));
                    statusList.add(fieldRow.getString("fieldlockstatus"));
                    fieldsStatusMap.put(fieldNo, statusList);
                }
                for (Map.Entry<Object, DynamicObject> pbd_questionconfig : pbd_questionconfigs.entrySet()) {
                    // 目标页签配置字段编码集合
                    Set<String> tarFieldsSet = new HashSet<>(16);
                    DynamicObject value = pbd_questionconfig.getValue();
                    // The target tab is the one with the same tabno, wherever the target lists it.
                    // A target without that tab is left as it is.
                    DynamicObject tarTabEntry = null;
                    for (DynamicObject tarTabRow : value.getDynamicObjectCollection("tabentry")) {
                        if (tabno.equals(tarTabRow.getString("tabno"))) {
                            tarTabEntry = tarTabRow;
                            break;
                        }
                    }
                    if (tarTabEntry == null) {
                        continue;
                    }
                    String tartabno = tarTabEntry.getString("tabno");
                    DynamicObjectCollection tarFieldEntry = tarTabEntry.getDynamicObjectCollection("fieldentry");
                    // Target rows whose fieldno matches a selected field take all seven values.
                    // Unmatched target rows keep theirs, and every fieldno is recorded for the
                    // step below.
                    for (DynamicObject tarFieldEntryRow : tarFieldEntry) {
                        String tarFieldNo = tarFieldEntryRow.getString("fieldno");
                        tarFieldsSet.add(tarFieldNo);
                        List<String> statusList = fieldsStatusMap.get(tarFieldNo);
                        if (statusList != null) {
                            tarFieldEntryRow.set("visible", Boolean.valueOf(statusList.get(0)));
                            tarFieldEntryRow.set("lock", Boolean.valueOf(statusList.get(1)));
                            tarFieldEntryRow.set("mustinput", Boolean.valueOf(statusList.get(2)));
                            tarFieldEntryRow.set("fieldname", statusList.get(3));
                            tarFieldEntryRow.set("fieldid", statusList.get(4));
                            tarFieldEntryRow.set("fieldvisiblestatus", statusList.get(5));
                            tarFieldEntryRow.set("fieldlockstatus", statusList.get(6));
                        }
                    }
                    //目标配置中不存在的字段，新增字段行
                    for (Map.Entry<String, List<String>> entry : fieldsStatusMap.entrySet()) {
                        String key = entry.getKey();
                        if (!tarFieldsSet.contains(key)) {
                            List<String> statusList = entry.getValue();
                            DynamicObject newTarFieldRow = tarFieldEntry.addNew();
                            newTarFieldRow.set("fieldno", key);
                            newTarFieldRow.set("visible", Boolean.valueOf(statusList.get(0)));
                            newTarFieldRow.set("lock", Boolean.valueOf(statusList.get(1)));
                            newTarFieldRow.set("mustinput", Boolean.valueOf(statusList.get(2)));
                            newTarFieldRow.set("fieldname", statusList.get(3));
                            newTarFieldRow.set("fieldid", statusList.get(4));
                            newTarFieldRow.set("fieldvisiblestatus", statusList.get(5));
                            newTarFieldRow.set("fieldlockstatus", statusList.get(6));
                        }
                    }
                }
                Collection<DynamicObject> values = pbd_questionconfigs.values();
                // Every loaded target is saved, including those skipped because they lack the tab;
                // those are saved unchanged.
                SaveServiceHelper.save(values.toArray(new DynamicObject[values.size()]));
                // The success notice stays for 3000 milliseconds.
                this.getView().showSuccessNotification(ResManager.loadKDString("字段配置同步成功。", "PbdSupplierPageConfigEdit_2", "scm-pbd-formplugin", new Object[0]), 3000);
            }
        }
    }

    /**
     * 单击前事件
     *
     * @param evt 事件参数
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Only passes the click on to the base class.
        super.beforeClick(evt);
    }

    /**
     * 加载数据后事件
     *
     * @param e 事件
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Saved records are rebuilt against the current layout, so tabs and fields added or
        // removed in the form since the last save appear or disappear.
        this.refreshConfig();
    }

    /**
     * 刷新已配置的配置
     */
    private void refreshConfig() {
        // Snapshot of the saved settings keyed by tab id and field id (layout control ids), taken
        // before loadTabAndFieldsConfig clears and rebuilds the rows. A field id that appears
        // under two tabs keeps the values of the last one read.
        Map<String, Boolean> tabEnableStatusMap = new HashMap<>(16);
        Map<String, Boolean> fieldEnableVisibleStatusMap = new HashMap<>(16);
        Map<String, Boolean> fieldEnableLockStatusMap = new HashMap<>(16);
        Map<String, Boolean> fieldEnableMustInputStatusMap = new HashMap<>(16);
        DynamicObjectCollection tabEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("tabentry");
        for (DynamicObject tabEntryRow : tabEntry) {
            String tabid = tabEntryRow.getString("tabid");
            boolean tabenable = tabEntryRow.getBoolean("tabenable");
            tabEnableStatusMap.put(tabid, tabenable);

            DynamicObjectCollection fieldEntry = tabEntryRow.getDynamicObjectCollection("fieldentry");
            for (DynamicObject fieldEntryRow : fieldEntry) {
                String fieldid = fieldEntryRow.getString("fieldid");
                boolean visible = fieldEntryRow.getBoolean("visible");
                boolean lock = fieldEntryRow.getBoolean("lock");
                boolean mustinput = fieldEntryRow.getBoolean("mustinput");
                fieldEnableVisibleStatusMap.put(fieldid, visible);
                fieldEnableLockStatusMap.put(fieldid, lock);
                fieldEnableMustInputStatusMap.put(fieldid, mustinput);
            }
        }
        // Rebuilds both grids from the layout of the saved "type", with the defaults set by
        // setFieldEntry.
        this.loadTabAndFieldsConfig();
        tabEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("tabentry");
        for (DynamicObject tabEntryRow : tabEntry) {
            String tabid = tabEntryRow.getString("tabid");
            Boolean tabEnableStatus = tabEnableStatusMap.get(tabid);
            // A tab that was not in the saved record gets a null "tabenable".
            tabEntryRow.set("tabenable", tabEnableStatus);
            DynamicObjectCollection fieldEntry = tabEntryRow.getDynamicObjectCollection("fieldentry");
            for (DynamicObject fieldEntryRow : fieldEntry) {
                String fieldid = fieldEntryRow.getString("fieldid");
                String fieldno = fieldEntryRow.getString("fieldno");
                String fieldvisiblestatus = fieldEntryRow.getString("fieldvisiblestatus");
                String fieldlockstatus = fieldEntryRow.getString("fieldlockstatus");
                Boolean visible = fieldEnableVisibleStatusMap.get(fieldid);
                Boolean lock = fieldEnableLockStatusMap.get(fieldid);
                Boolean mustinput = fieldEnableMustInputStatusMap.get(fieldid);
                // The saved visible flag is restored only when the layout makes the field visible
                // in all six states. The saved lock flag is restored only when the layout's lock
                // status is non-blank and locks neither "new" nor "edit". For example, lock status
                // "submit,audit" restores the saved lock, while "new,edit,submit,audit" keeps the
                // lock that setFieldEntry set.
                if (visible != null && StringUtils.isNotBlank(fieldvisiblestatus) && getVisibleStatus(fieldvisiblestatus)) {
                    fieldEntryRow.set("visible", visible);
                }
                if (lock != null && StringUtils.isNotBlank(fieldlockstatus) && getLockStatus(fieldlockstatus)) {
                    fieldEntryRow.set("lock", lock);
                }
                // mustinput is always copied; a field missing from the snapshot gets null.
                fieldEntryRow.set("mustinput", mustinput);
            }
        }
        this.getView().updateView("tabentry");
        this.getView().updateView("fieldentry");
        // The rebuild changes the model without user input. This page cache flag tells
        // beforeClosed to skip the unsaved-changes check.
        this.getView().getPageCache().put("refreshconfig", "1");
    }


    /**
     * 关闭前事件
     *
     * @param e 事件
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String refreshConfig = this.getView().getPageCache().get("refreshconfig");
        if (StringUtils.isNotBlank(refreshConfig)) {
            // A form whose grids were refreshed on load closes without the prompt about changed
            // data.
            e.setCheckDataChange(false);
        }
    }

    /**
     * 加载页签字段配置
     */
    private void loadTabAndFieldsConfig() {
        // Rebuilds the grids for the type currently on the data entity.
        this.setTabEntry(this.getType());
    }

    /**
     * 设置页签，字段分录
     *
     * @param newType
     */
    private void setTabEntry(String newType) {
        Map<String, String> parentIdMap;
        Set<String> tabIdSet;
        Map<String, Set<String>> tabFieldsMap;
        Map<String, String> lockStatusMap;
        Map<String, String> visibleStatusMap;
        DynamicObjectCollection tabentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("tabentry");
        // A blank type empties the tab grid, which also drops every nested field row.
        if (StringUtils.isBlank(newType)) {
            tabentry.clear();
            this.getView().updateView("tabentry");
            this.getView().updateView("fieldentry");
            return;
        }
        parentIdMap = new HashMap<>(16);
        tabIdSet = new HashSet<>(16);
        tabFieldsMap = new HashMap<>(16);
        lockStatusMap = new HashMap<>(16);
        visibleStatusMap = new HashMap<>(16);
        // Fills the maps from the layout and returns how many tab pages sit under the tab
        // container, whether visible or not.
        int tabnum = this.getTabsAndFields(newType, parentIdMap, tabIdSet, tabFieldsMap, lockStatusMap, visibleStatusMap);
        log.info("tabnum:" + tabnum);
        //删除界面上已经存在的配置
        tabentry.clear();
        // The same layout is read again here for lookups by control id while rows are built.
        String id = MetadataDao.getIdByNumber(newType, MetaCategory.Form);
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
        List<String> sortedTabIdList = new ArrayList<>(10);
        int index = 0;
        // The loop makes at least 70 passes. Pass i adds the first visible tab whose layout index
        // equals i, so tabs come out in layout order. For example, indexes 2, 0 and 5 give the
        // order 0, 2, 5. A tab whose index is at or above the pass count is not added.
        tabnum = Math.max(tabnum, 70);
        for (int i = 0; i < tabnum; i++) {
            // The break means that when two tabs share an index, only the first one found in the
            // set is added.
            for (String tabId : tabIdSet) {
                @SuppressWarnings("unchecked")
                ControlAp<?> item = formMeta.getItem(tabId);
                int tabItemIndex = item.getIndex();
                if (tabItemIndex == index) {
                    sortedTabIdList.add(tabId);
                    break;
                }
            }
            index++;
        }
        this.log.info("tabIdSet size : " + tabIdSet + "sortedTabIdList size : " + sortedTabIdList.size());
        for (String tabId : sortedTabIdList) {
            @SuppressWarnings("unchecked")
            ControlAp<?> item = formMeta.getItem(tabId);
            String key = item.getKey();
            LocaleString name = item.getName();
            // Each tab row stores the control key as "tabno", its caption as "tabname" and the
            // control id as "tabid". refreshConfig and the field sync match rows by these values.
            DynamicObject newTabEntryRow = tabentry.addNew();
            newTabEntryRow.set("tabno", key);
            newTabEntryRow.set("tabname", name);
            newTabEntryRow.set("tabid", tabId);
            DynamicObjectCollection fieldentry = newTabEntryRow.getDynamicObjectCollection("fieldentry");
            fieldentry.clear();
            // A tab with no fields under it gets a tab row with an empty field grid.
            Set<String> curTabFieldsIdSet = tabFieldsMap.get(tabId);
            if (curTabFieldsIdSet != null) {
                //处理不在分录中的字段
                for (String curTabFieldId : curTabFieldsIdSet) {
                    ControlAp<?> curTabFieldItem = formMeta.getItem(curTabFieldId);
                    // 非分录字段，放到页签最前面
                    if (curTabFieldItem instanceof EntryFieldAp) {
                        continue;
                    }
                    this.setFieldEntry(curTabFieldId, formMeta, lockStatusMap, visibleStatusMap, fieldentry);
                }
                //按所在分录归集分录字段
                Map<String, Set<String>> entryMap = new HashMap<>(16);
                for (String curTabFieldId : curTabFieldsIdSet) {
                    ControlAp<?> curTabFieldItem = formMeta.getItem(curTabFieldId);
                    if (curTabFieldItem instanceof EntryFieldAp) {
                        String parentId = curTabFieldItem.getParentId();
                        Set<String> entryFields = new HashSet<>(16);
                        if (null != entryMap.get(parentId)) {
                            entryFields = entryMap.get(parentId);
                        }
                        entryFields.add(curTabFieldId);
                        entryMap.put(parentId, entryFields);
                    }
                }
                for (Map.Entry<String, Set<String>> map : entryMap.entrySet()) {
                    Set<String> value = map.getValue();
                    for (String field : value) {
                        this.setFieldEntry(field, formMeta, lockStatusMap, visibleStatusMap, fieldentry);
                    }
                }
            }
        }
        this.getView().updateView("tabentry");
        this.getView().updateView("fieldentry");
    }

    /**
     * set field entry
     *
     * @param curTabFieldId
     * @param formMeta
     * @param lockStatusMap
     * @param visibleStatusMap
     * @param fieldentry
     */
    private void setFieldEntry(String curTabFieldId, FormMetadata formMeta, Map<String, String> lockStatusMap, Map<String, String> visibleStatusMap, DynamicObjectCollection fieldentry) {
        // Fields inside an entry get the entry's name as a prefix, so entry "Lines" and field
        // "Qty" give "Lines.Qty".
        ControlAp<?> curTabFieldItem = formMeta.getItem(curTabFieldId);
        StringBuilder nameStr = new StringBuilder();
        if (StringUtils.isNotEmpty(curTabFieldItem.getParentId())) {
            ControlAp<?> parentitem = formMeta.getItem(curTabFieldItem.getParentId());
            if (parentitem instanceof EntryAp) {
                //子分录字段名
                LocaleString entryName = parentitem.getName();
                if (StringUtils.isNotEmpty(String.valueOf(entryName))) {
                    nameStr.append(entryName).append(".");
                }
            }
        }
        String curTabFieldItemKey = curTabFieldItem.getKey();
        LocaleString curTabFieldItemName = curTabFieldItem.getName();
        // 可见状态为空的字段不显示
        String visibleStatus = visibleStatusMap.get(curTabFieldId);
        // A field whose layout visible status is blank gets no row at all.
        if (StringUtils.isBlank(visibleStatus)) {
            return;
        }
        nameStr.append(curTabFieldItemName);
        DynamicObject newFieldEntryRow = fieldentry.addNew();
        newFieldEntryRow.set("fieldno", curTabFieldItemKey);
        newFieldEntryRow.set("fieldname", nameStr);
        newFieldEntryRow.set("fieldid", curTabFieldId);
        String lockStatus = lockStatusMap.get(curTabFieldId);
        newFieldEntryRow.set("fieldlockstatus", lockStatusMap.get(curTabFieldId));
        newFieldEntryRow.set("fieldvisiblestatus", visibleStatusMap.get(curTabFieldId));
        // The lock flag starts true only when the layout locks the field in all four states "new",
        // "edit", "submit" and "audit". The visible flag starts true only when getVisibleStatus
        // passes. Otherwise both keep the row's defaults.
        if (StringUtils.isNotBlank(lockStatus) && lockStatus.contains("new") && lockStatus.contains("edit")) {
            if (lockStatus.contains("submit") && lockStatus.contains("audit")) {
                newFieldEntryRow.set("lock", true);
            }
        }
        if (getVisibleStatus(visibleStatus)) {
            newFieldEntryRow.set("visible", true);
        }
    }

    /**
     * 获取布局下的所有页签和字段
     *
     * @param newType
     * @param parentIdMap
     * @param tabIdSet
     * @param tabFieldsMap
     * @param lockStatusMap
     * @param visibleStatusMap
     */
    private int getTabsAndFields(String newType, Map<String, String> parentIdMap, Set<String> tabIdSet,
                                 Map<String, Set<String>> tabFieldsMap, Map<String, String> lockStatusMap, Map<String, String> visibleStatusMap) {
        String id = MetadataDao.getIdByNumber(newType, MetaCategory.Form);
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
        // Each control in the layout is read in two passes.
        List<ControlAp<?>> items = formMeta.getItems();
        int tabnum = 0;
        for (ControlAp<?> item : items) {
            String parentId = item.getParentId();
            String itemId = item.getId();
            LocaleString name = item.getName();
            // Records each control's parent; the map belongs to the caller.
            parentIdMap.put(itemId, parentId);
            String lock = item.getLock();
            String visible = item.getVisible();
            int index = item.getIndex();
            //处理页签
            if (item instanceof TabAp) {
                ((TabAp) item).getItems();
            }
            if (item instanceof TabPageAp) {
                //只处理指定页签容器下的页签
                if ("GBC6FeYKrb".equals(parentId)) {
                    tabnum++;
                    log.info("name and visible and index: " + name + visible + index);
                    if (this.getVisibleStatus(visible)) {
                        tabIdSet.add(itemId);
                    }
                }
            }
            // The lock and visible statuses are kept for every control, not just tabs, so
            // setFieldEntry can read them later by field id.
            lockStatusMap.put(itemId, lock);
            visibleStatusMap.put(itemId, visible);
        }
        // This second pass needs tabIdSet to be complete. Fields, entry fields and attachment
        // panels are filed under the visible tab that contains them.
        for (ControlAp<?> item : items) {
            if (item instanceof FieldAp || item instanceof EntryFieldAp || item instanceof AttachmentPanelAp) {
                String parentId = item.getParentId();
                String itemId = item.getId();
                String tabid = getTabId(formMeta, tabIdSet, parentId);
                // A blank result means no ancestor is one of the visible tabs, so the control is
                // not listed.
                if (StringUtils.isNotBlank(tabid)) {
                    Set<String> curTabFieldsIdSet = tabFieldsMap.get(tabid);
                    if (curTabFieldsIdSet == null) {
                        curTabFieldsIdSet = new HashSet<>(16);
                    }
                    curTabFieldsIdSet.add(itemId);
                    tabFieldsMap.put(tabid, curTabFieldsIdSet);
                }
            }
        }
        return tabnum;
    }

    /**
     * 检查页签或者字段可见状态
     *
     * @param visibleStatus
     * @return
     */
    private boolean getVisibleStatus(String visibleStatus) {
        // Returns true only if the status contains all six words as substrings. For example,
        // "init,new,edit,view,submit,audit" gives true, the same without "audit" gives false, and
        // a blank status gives false.
        if (StringUtils.isNotBlank(visibleStatus)) {
            if (visibleStatus.contains("init") && visibleStatus.contains("new") && visibleStatus.contains("edit")) {
                if (visibleStatus.contains("view") && visibleStatus.contains("submit") && visibleStatus.contains("audit")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 锁状态判断
     *
     * @param lockStatus
     * @return
     */
    private boolean getLockStatus(String lockStatus) {
        // Returns true when the status is blank or mentions neither "new" nor "edit". For example,
        // "submit,audit" gives true and "edit,audit" gives false.
        return StringUtils.isBlank(lockStatus) || (!lockStatus.contains("new") && !lockStatus.contains("edit"));
    }

    /**
     * 向上查找控件所在的页签
     */
    private String getTabId(FormMetadata formMeta, Set<String> tabIdSet, String curControlId) {
        // Walks up the parent chain one level per call, starting with the given id itself. It
        // returns the first id found in tabIdSet, or the blank id reached at the top.
        if (!tabIdSet.contains(curControlId) && !StringUtils.isBlank(curControlId)) {
            @SuppressWarnings("unchecked")
            ControlAp<?> item = formMeta.getItem(curControlId);
            return getTabId(formMeta, tabIdSet, item.getParentId());
        }
        return curControlId;
    }

    /**
     * 菜单点击事件
     *
     * @param evt 事件参数
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Preview needs a saved config, because the preview form is given this record's primary
        // key.
        if ("preview".equals(itemKey)) {
            Object pkValue = this.getModel().getDataEntity().getPkValue();
            if (pkValue != null && !"0".equals(pkValue.toString())) {
                String type = this.getType();
                if (StringUtils.isNotBlank(type)) {
                    //以新增状态打开该单据进行预览
                    BillShowParameter formShowParameter = new BillShowParameter();
                    formShowParameter.setFormId(type);
                    formShowParameter.setCaption(ResManager.loadKDString("预览", "PbdSupplierPageConfigEdit_1", "scm-pbd-formplugin", new Object[0]));
                    formShowParameter.setStatus(OperationStatus.ADDNEW);
                    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    Map<String, Object> params = new HashMap<>(16);
                    params.put("preview", "1");
                    params.put("configid", this.getModel().getDataEntity().getPkValue());
                    formShowParameter.setCustomParams(params);
                    this.getView().showForm(formShowParameter);
                }
            } else {
                // When the primary key is null or "0", the user is told to save before previewing.
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“保存”，再选择“预览”。", "PbdSupplierPageConfigEdit_0", "scm-pbd-formplugin", new Object[0]));
            }
        }
    }
}
