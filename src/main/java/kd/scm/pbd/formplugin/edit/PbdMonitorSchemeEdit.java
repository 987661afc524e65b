/*
 * Drives the edit form of a monitor scheme bill: the chosen business object fills an operation
 * drop-down and a field filter grid, and F7 lookups for the object, check items and card
 * components are narrowed by the header values already set. The filter grid's condition exists
 * only in the control while editing. Before save or submit it is serialized to JSON in
 * filtergridtext_tag, and after data binding it is read back, once the grid columns have been
 * rebuilt. Changing the dimension, object or assessment method clears the entries that depend on
 * it. An object change while ctrlentry has rows first asks the user; confirmCallBack acts on the
 * answer, using the old and new ids kept in the page cache.
 */
package kd.scm.pbd.formplugin.edit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.treebuilder.FilterFieldBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.control.PbdLargeTextEdit;
import kd.scm.common.util.MetaDataUtil;
import kd.scm.pbd.business.monitor.PbdMonitorSchemeHelper;

/**
 * Implements BeforeQuickAddNewListener so that quick-adding a check item can hand the header
 * dimension and risk level score to the new form; the listener is attached to the checkitem field
 * in registerListener.
 */
public class PbdMonitorSchemeEdit extends AbstractBillPlugIn implements BeforeQuickAddNewListener {

    /**
     * Form id of the control scheme bill that afterDoOperation opens modally for the controlscheme
     * operation.
     */
    private static final String PBD_SCHEME = "pbd_scheme";

    // 检查项设置本次保存页面传递弹框关键字
    private static final String CCB_CARD_COMBINE_CHKITEM = "ccb_card_combine_chkitem";
    /**
     * Key used both as a custom param sent to the card combine form and as the key read from its
     * return map in closedCallBack, so both sides must use the same string.
     */
    private static final String CARDCOMP_FRAMEWORK = "cardcomp_framework";
    private static final String CARDCOMP_SHOW = "cardcomp_show";

    // custom controls
    private static final String KEY_CONDITION = "condition";
    /**
     * Both keys are registered as custom controls in initialize, which is what lets onGetControl
     * supply their editors.
     */
    private static final String KEY_MSG = "msg";

    // 卡片组合（cardtpl）中的分组（group）id
    private static final long OVERVIEW_CARD_TPL_GROUP_ID = 2353130054856271872L;

    @Override
    public void initialize() {
        super.initialize();
        // Without this registration the platform does not ask onGetControl for these keys, and the
        // condition and message editors are never built.
        this.getView().addCustomControls(new String[]{KEY_CONDITION, KEY_MSG});
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        if (KEY_CONDITION.equals(e.getKey())) {
            // The condition editor is built only while a ctrlentry row is selected; otherwise no
            // control is set and nothing opens.
            EntryGrid ctrlEntryGrid = getControl("ctrlentry");
            int[] selectedRows = ctrlEntryGrid.getEntryState().getSelectedRows();
            if (selectedRows != null && selectedRows.length > 0) {
                Map<String, Object> openFormParamMap = new HashMap<>();
                openFormParamMap.put("filterGridFormId", "pbd_monitor_result");
                openFormParamMap.put("caption", ResManager.loadKDString("管控条件", "PbdMonitorSchemeEdit_7", "scm-pbd-formplugin", new Object[0]));
                PbdLargeTextEdit pbdLargeTextEdit = new PbdLargeTextEdit(KEY_CONDITION, this.getView(), "pbd_largertextedit_fg", openFormParamMap);
                pbdLargeTextEdit.setEntryKey("ctrlentry");
                e.setControl(pbdLargeTextEdit);
            }
        }
        if (KEY_MSG.equals(e.getKey())) {
            EntryGrid ctrlEntryGrid = getControl("ctrlentry");
            int[] selectedRows = ctrlEntryGrid.getEntryState().getSelectedRows();
            if (selectedRows != null && selectedRows.length > 0) {
                Map<String, Object> openFormParamMap = new HashMap<>();
                openFormParamMap.put("caption", ResManager.loadKDString("提示信息配置", "PbdMonitorSchemeEdit_8", "scm-pbd-formplugin", new Object[0]));
                openFormParamMap.put("entityNumber", "pbd_monitor_result");
                openFormParamMap.put("FROM", "MSG");
                openFormParamMap.put("put", "cosmic");
                openFormParamMap.put("showTitle", true);
                // The current msg_tag JSON is passed as the starting value, so the editor reopens
                // with what was saved last time.
                openFormParamMap.put("value", getModel().getValue("msg_tag"));
                openFormParamMap.put("custPlugin", "kd.scm.pbd.formplugin.PbdMessageTplTitleContentPlugin");
                PbdLargeTextEdit pbdLargeTextEdit = new PbdLargeTextEdit(KEY_MSG, this.getView(), "wf_msgcontent", openFormParamMap);
                // msg_tag keeps the whole returned map as JSON, while msg shows the title in the
                // current language. If the title map is missing or blank for that language, msg
                // falls back to the same JSON string stored in msg_tag. A null return leaves both
                // fields unchanged.
                pbdLargeTextEdit.setCloseCallBack(event -> {
                    Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
                    if (returnData != null) {
                        String returnDataJson = JSON.toJSONString(returnData);
                        getModel().setValue("msg_tag", returnDataJson);
                        @SuppressWarnings("unchecked")
                        Map<String, Object> multiLangTitle = (Map<String, Object>) returnData.get("title");
                        if (multiLangTitle != null && StringUtils.isNotBlank(multiLangTitle.get(Lang.get().name()))) {
                            getModel().setValue("msg", multiLangTitle.get(Lang.get().name()));
                        } else {
                            getModel().setValue("msg", returnDataJson);
                        }
                    }
                });
                e.setControl(pbdLargeTextEdit);
            }
        }
    }

    /**
     * Returns the number of the chosen business object, or an empty string when no object is set.
     */
    private String getEntityNumber() {
        DynamicObject bizobject = (DynamicObject) getModel().getValue("bizobject");
        if (bizobject != null) {
            return bizobject.getString("number");
        }
        return "";
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setBillOperationItemsAndFilter();
        // Order matters. setBillOperationItemsAndFilter rebuilds the columns and calls
        // clearFilterGrid, so the saved condition must be pushed afterwards or it would be wiped.
        setFilterGridvalue();

    }

    /**
     * A blank tag leaves the grid as it is. Otherwise the stored JSON is turned back into a
     * FilterCondition and pushed into the grid, which must already carry the columns of the
     * matching entity.
     */
    private void setFilterGridvalue() {
        Object filterObj = getModel().getValue("filtergridtext_tag");
        FilterCondition filterCondition = null;
        if (!StringUtils.isBlank(filterObj)) {
            filterCondition = SerializationUtils.fromJsonString(filterObj.toString(), FilterCondition.class);
        }
        if (filterCondition != null) {
            FilterGrid filterGrid = this.getView().getControl("filtergrid");
            filterGrid.SetValue(filterCondition);
        }
    }

    /**
     * With no business object it returns at once, leaving the operation list and the filter grid
     * as they were.
     */
    private void setBillOperationItemsAndFilter() {
        DynamicObject data = getModel().getDataEntity(true);
        DynamicObject bizobject = data.getDynamicObject("bizobject");
        if (null == bizobject) {
            return;
        }
        String entityName = bizobject.getString("number");
        setOpertionCombListValue(entityName, "operation");

        setFilterGrid(entityName);
    }

    /**
     * 将指定实体的操作设置为下拉控件的组合项
     * 
     * @param entityName
     * @param controlName
     */
    public void setOpertionCombListValue(String entityName, String controlName) {
        IFormView view = this.getView();
        List<ComboItem> combList = MetaDataUtil.getOpreateComboItemList(entityName);
        if (!combList.isEmpty()) {
            ComboEdit fieldsCombo = view.getControl(controlName);
            if (null != fieldsCombo) {
                fieldsCombo.setComboItems(combList);
            }
        }
    }

    /**
     * 设置字段过滤FilterGrid
     *
     * @param entityNumber
     */
    private void setFilterGrid(String entityNumber) {
        // A blank entity number does nothing, so the grid keeps its current entity and columns.
        if (StringUtils.isNotBlank(entityNumber)) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            FilterFieldBuildOption option = new FilterFieldBuildOption();
            // Columns come from the entity's metadata with default build options, giving the
            // fields the user can filter on.
            List<Map<String, Object>> cols = FormTreeBuilder.buildFilterColumns(entityType, option);

            FilterGrid filterGrid = this.getView().getControl("filtergrid");

            // Rows and columns of the previous entity are dropped before the new entity is set, so
            // no condition row points at a field the new entity lacks.
            clearFilterGrid();

            filterGrid.setEntityNumber(entityNumber);
            filterGrid.setFilterColumns(cols);
            // Sends the new entity number and columns to the client; the grid would otherwise
            // still show the old layout.
            this.getView().updateView("filtergrid");
        }
    }

    /**
     * Empties the rows of the grid's current condition and writes it back, then clears the column
     * and field-key lists. setFilterGrid is expected to supply new columns afterwards.
     */
    private void clearFilterGrid() {
        FilterGrid filterGrid = this.getView().getControl("filtergrid");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition condition = filterGridState.getFilterCondition();
        condition.getFilterRow().clear();
        filterGrid.SetValue(condition);
        filterGrid.getFieldColumns().clear();
        filterGrid.getFilterFieldKeys().clear();
    }

    /**
     * Drops both the check item rows and the operation control rows.
     */
    private void clearEntry() {
        this.getModel().deleteEntryData("entryentity");
        this.getModel().deleteEntryData("ctrlentry");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        ChangeData[] changedData = e.getChangeSet();
        // Only the first change is read, which suits the single header fields handled below.
        Object newValue = changedData[0].getNewValue();
        Object oldValue = changedData[0].getOldValue();
        if ("monitortype".equals(propertyName)) {
            // Stops when the value is unchanged and non-null; a change from null to null still
            // runs the code below.
            if (newValue != null && newValue.equals(oldValue)) {
                return;
            }
            // Monitor type "1" clears the execution plan and schedule plan id, writing directly on
            // the data entity instead of through setValue.
            if ("1".equals(newValue)) {
                this.getModel().getDataEntity(true).set("exceplan", null);
                this.getModel().getDataEntity(true).set("sheduleplanid", null);
            }
        } else if ("bizobject".equals(propertyName)) {

            if (newValue != null && newValue.equals(oldValue)) {
                return;
            }
            // The filter grid is cleared only once the new object is taken, so a cancel keeps it.
            // The user is asked only when operation controls already exist. Otherwise the new
            // object's operations and filter columns are loaded at once.
            if (this.getModel().getEntryRowCount("ctrlentry") > 0) {
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("con_bizobject", this);
                Map<String, String> varMap = new HashMap<>(1);
                // The ids are stored as strings because the answer is handled later in
                // confirmCallBack; a null value is stored as an empty string. For example, a
                // change from no object to object 42 stores "42" and "".
                this.getPageCache().put("newvalue", newValue != null ? ((DynamicObject) newValue).getString("id") : "");
                this.getPageCache().put("oldvalue", oldValue != null ? ((DynamicObject) oldValue).getString("id") : "");
                confirmCallBackListener.setOperateOption(varMap);
                this.getView().showConfirm(ResManager.loadKDString("修改检查单据，需要删除已设置的监控操作控制，是否继续？", "PbdMonitorSchemeEdit_6", "scm-pbd-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, confirmCallBackListener);
            } else {
                // With no operation controls there is nothing to lose: the grid is cleared and
                // reloaded for the new object. If the object was cleared,
                // setBillOperationItemsAndFilter returns early and leaves the grid empty.
                clearFilterGrid();
                setBillOperationItemsAndFilter();
            }

        } else if ("dim".equals(propertyName)) {
            if (newValue != null && newValue.equals(oldValue)) {
                return;
            }
            // Clearing the object to null fires propertyChanged for bizobject in turn. With
            // ctrlentry already emptied, that path skips the confirm and ends early in
            // setBillOperationItemsAndFilter on the null object.
            clearEntry();
            this.getModel().setValue("bizobject", null);
        } else if ("assessmentmethod".equals(propertyName)) {
            if (newValue != null && newValue.equals(oldValue)) {
                return;
            }
            // Check item rows are removed because setCheckitemFilter narrows check items by
            // assessment method, so the old rows may no longer match.
            this.getModel().deleteEntryData("entryentity");
        }
        if ("checkitem".equals(propertyName)) {
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Click listeners for the control scheme button and the main toolbar.
        addClickListeners("btn_controlscheme");
        addClickListeners("tbmain");
        BasedataEdit bizobject = this.getControl("bizobject");
        bizobject.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                setBizobjectFilter(beforeF7SelectEvent);
            }
        });
        BasedataEdit checkitem = this.getControl("checkitem");
        checkitem.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                setCheckitemFilter(beforeF7SelectEvent);
            }
        });
        // Only the checkitem field gets the quick-add listener; beforeQuickAddNew still checks the
        // key before adding params.
        checkitem.addBeforeQuickAddNewListener(this);
        BasedataEdit headcardcomp = this.getControl("headcardcomp");
        headcardcomp.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                setHeadcardcompFilter(beforeF7SelectEvent);
            }
        });
        BasedataEdit cardcomponent = this.getControl("cardcomponent");
        cardcomponent.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                setCardcomponentFilter(beforeF7SelectEvent);
            }
        });
    }

    public void setHeadcardcompFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Head card components are limited to card templates in the one fixed group named by the
        // constant.
        beforeF7SelectEvent.addCustomQFilter(new QFilter("cardtpl.group.id", "=", OVERVIEW_CARD_TPL_GROUP_ID));
    }

    /**
     * The standard F7 list is always cancelled once a check item is present; instead the card
     * combine form opens with the check item and the row's current components, and its answer is
     * written back in closedCallBack.
     */
    public void setCardcomponentFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        int currentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        // Uses the current row of entryentity; without a check item on it the user is told to
        // enter one and the selection is cancelled.
        DynamicObject checkitem = getModel().getEntryRowEntity("entryentity", currentRowIndex).getDynamicObject("checkitem");
        if (checkitem == null) {
            this.getView().showMessage(ResManager.loadKDString("请先输入检查项。", "PbdMonitorSchemeEdit_2", "scm-pbd-formplugin", new Object[0]));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("checkitem.id", "=", checkitem.getPkValue()));

        EntryGrid entryGrid = this.getControl("entryentity");
        // The components are read from the grid's focus row, which is the same row closedCallBack
        // writes the answer to.
        int focusRow = entryGrid.getEntryState().getFocusRow();
        DynamicObjectCollection cardCompCol = (DynamicObjectCollection) getModel().getValue("cardcomponent", focusRow);
        // 首个为框架，其余均是明细
        String cardCompFramework = "";
        List<String> cardCompShow = new ArrayList<>(cardCompCol.size());
        int index = 0;
        // The first component is the framework and the rest are details. For example, ids [A, B,
        // C] give framework "A" and details ["B","C"]; an empty collection gives "" and "[]".
        for (DynamicObject cardCompDyn : cardCompCol) {
            if (index == 0) {
                cardCompFramework = cardCompDyn.getString("fbasedataid_id");
            } else {
                cardCompShow.add(cardCompDyn.getString("fbasedataid_id"));
            }
            index++;
        }

        // Cancelling stops the standard list from opening, so only the modal form below is shown.
        beforeF7SelectEvent.setCancel(true);
        FormShowParameter fsp = new FormShowParameter();
        fsp.setCustomParam("checkItemId", checkitem.getPkValue());
        fsp.setCustomParam(CARDCOMP_FRAMEWORK, cardCompFramework);
        fsp.setCustomParam(CARDCOMP_SHOW, JSON.toJSONString(cardCompShow));
        // The callback id is what closedCallBack matches to apply the returned components.
        fsp.setCloseCallBack(new CloseCallBack(this, CCB_CARD_COMBINE_CHKITEM));
        fsp.setFormId("pbd_card_combine_chkitem");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(fsp);
    }

    /**
     * Narrows check items to the header dimension, the risk level score, the assessment method
     * when set, and items not used on any entryentity row. With no dimension the user is asked for
     * one and the lookup is cancelled.
     */
    public void setCheckitemFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        DynamicObject dim = getModel().getDataEntity(true).getDynamicObject("dim");
        if (dim == null) {
            this.getView().showMessage(ResManager.loadKDString("请先输入监控维度。", "PbdMonitorSchemeEdit_0", "scm-pbd-formplugin", new Object[0]));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        QFilter dimQFilter = new QFilter("dim.id", "=", dim.getPkValue());

        DynamicObject risklevelscore = getModel().getDataEntity(true).getDynamicObject("risklevelscore");
        Set<Object> risklevelscoreSet = new HashSet<>();
        // 0 is always in the set, so items whose risk level score id is 0 always match. With score
        // 7 selected the set is {0, 7}; with none it is {0}.
        risklevelscoreSet.add(0L);
        if (risklevelscore != null) {
            risklevelscoreSet.add(risklevelscore.getPkValue());
        }
        QFilter risklevelscoreQFilter = new QFilter("risklevelscore.id", "in", risklevelscoreSet);
        dimQFilter.and(risklevelscoreQFilter);

        String assessmentmethod = (String) getModel().getValue("assessmentmethod");
        if (StringUtils.isNotBlank(assessmentmethod)) {
            QFilter assessmentMethodFilter = new QFilter("assessmentmethod", "=", assessmentmethod);
            dimQFilter.and(assessmentMethodFilter);
        }

        // Items already on any row, the current one included, are left out, so F7 never offers a
        // check item twice.
        Set<Long> checkitemSet = new HashSet<>();
        DynamicObjectCollection entrys = getModel().getEntryEntity("entryentity");
        for (DynamicObject entry : entrys) {
            DynamicObject checkitem = entry.getDynamicObject("checkitem");
            if (checkitem != null) {
                checkitemSet.add(checkitem.getLong("id"));
            }
        }
        QFilter idQFilter = new QFilter("id", "not in", checkitemSet);
        dimQFilter.and(idQFilter);

        formShowParameter.getListFilterParameter().getQFilters().add(dimQFilter);

    }

    /**
     * Business objects are limited to the mapping entities listed in the dimension's entry rows;
     * rows without a mapping entity add nothing. A missing dimension cancels the lookup with a
     * message.
     */
    public void setBizobjectFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        DynamicObject dim = getModel().getDataEntity(true).getDynamicObject("dim");
        if (dim == null) {
            this.getView().showMessage(ResManager.loadKDString("请先输入监控维度。", "PbdMonitorSchemeEdit_0", "scm-pbd-formplugin", new Object[0]));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        DynamicObjectCollection col = dim.getDynamicObjectCollection("entryentity");
        List<Object> ids = new ArrayList<Object>(64);
        for (DynamicObject entry : col) {
            if (entry.getDynamicObject("mappingentity") != null) {
                ids.add(entry.getDynamicObject("mappingentity").getPkValue());
            }
        }
        formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {

        FormOperate operate = (FormOperate) evt.getSource();
        String operationKey = operate.getOperateKey();
        // Only save and submit, in any letter case, store the condition. It is stored before the
        // operation runs, so the bill that gets saved carries it.
        if (StringUtils.equalsIgnoreCase("save", operationKey) || StringUtils.equalsIgnoreCase("submit", operationKey)) {
            FilterCondition filterCondition = getFilter();
            saveFilterToText(filterCondition);
        }

        super.beforeDoOperation(evt);
    }

    private FilterCondition getFilter() {
        FilterGrid filterGrid = this.getView().getControl("filtergrid");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        return filterGridState.getFilterCondition();
    }

    /**
     * A null condition writes null into the tag, which setFilterGridvalue treats as blank when the
     * bill is loaded again.
     */
    private String saveFilterToText(FilterCondition filterCondition) {

        String filter = null;
        if (filterCondition != null) {
            filter = SerializationUtils.toJsonString(filterCondition);
        }
        getModel().setValue("filtergridtext_tag", filter);
        return filter;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // The controlscheme operation opens the control scheme bill modally, and it needs a
        // business object first.
        if ("controlscheme".equals(afterDoOperationEventArgs.getOperateKey())) {
            IBillModel billmodel = (IBillModel) getModel();
            DynamicObject bizobject = (DynamicObject) billmodel.getValue("bizobject");
            if (bizobject == null) {
                this.getView().showMessage(ResManager.loadKDString("请先输入监控对象。", "PbdMonitorSchemeEdit_4", "scm-pbd-formplugin", new Object[0]));
                return;
            }
            String bizObjectId = bizobject.getString("id");
            // The helper maps the object id to a bill entity id and that to an existing scheme id.
            // An existing scheme opens by its primary key; otherwise a new bill opens with the
            // custom params below.
            Long billentityid = PbdMonitorSchemeHelper.getBillentity(bizObjectId);
            Long pbdschemeid = PbdMonitorSchemeHelper.getPbdscheme(billentityid);
            BillShowParameter parameter = new BillShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId(PBD_SCHEME);
            Map<String, Object> defaultValues = new HashMap<>(16);
            if (Objects.nonNull(pbdschemeid)) {
                parameter.setPkId(pbdschemeid);
            } else {
                // 默认值
                defaultValues.put("group", Long.valueOf(2265376663133119488L));
                defaultValues.put("defaultclass", "kd.scm.pbd.business.bdcontrol.service.PbdMonitorSchemeControl");
                defaultValues.put("billentity", billentityid);
                defaultValues.put("isfrommonitor", "true");
                parameter.setCustomParams(defaultValues);
            }
            this.getView().showForm(parameter);

        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Rebuilds the component list with the framework first and the details after it, the same
        // order setCardcomponentFilter splits. For example, framework "A" with details ["B","C"]
        // writes [A, B, C] to the focus row; a blank framework writes only the details. A null
        // return leaves the row as it is.
        if (CCB_CARD_COMBINE_CHKITEM.equals(closedCallBackEvent.getActionId())) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (returnData != null) {
                // 卡片组合框架
                String cardCompFrameworkStr = (String) returnData.get(CARDCOMP_FRAMEWORK);
                // 卡片组合明细
                String cardCompShow = (String) returnData.get(CARDCOMP_SHOW);
                JSONArray cardCompShowJa = JSONArray.parseArray(cardCompShow);

                EntryGrid entryGrid = this.getControl("entryentity");
                int focusRow = entryGrid.getEntryState().getFocusRow();

                List<Object> cardCompIds = new ArrayList<>(cardCompShowJa.size());
                // 框架放到首个
                if (StringUtils.isNotBlank(cardCompFrameworkStr)) {
                    cardCompIds.add(Long.valueOf(cardCompFrameworkStr));
                }
                for (Object o : cardCompShowJa) {
                    cardCompIds.add(Long.valueOf(String.valueOf(o)));
                }
                getModel().setValue("cardcomponent", cardCompIds.toArray(), focusRow);
            }
        }
    }

    @Override
    public void beforeQuickAddNew(BeforeQuickAddNewEvent e) {
        // Passes the header dimension id and risk level score id to the quick-add form of a check
        // item.
        Control control = (Control) e.getSource();
        String controlKey = control.getKey();
        if ("checkitem".equalsIgnoreCase(controlKey)) {
            e.getShowParameter().setCustomParam("dim", getModel().getValue("dim_id"));
            e.getShowParameter().setCustomParam("risklevelscore", getModel().getValue("risklevelscore_id"));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("con_bizobject".equals(messageBoxClosedEvent.getCallBackId())) {

            // Only Yes accepts the new object; any other result restores the old one.
            if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                // Yes drops the operation controls and the filter set for the old object, then loads
                // the new object's operations and filter columns.
                this.getModel().deleteEntryData("ctrlentry");
                clearFilterGrid();
                setBillOperationItemsAndFilter();

            } else {
                // If there was no old object, nothing is restored and the new object stays in
                // place with the rows and filter grid unchanged.
                String oldvalue = this.getPageCache().get("oldvalue");
                if (StringUtils.isNotBlank(oldvalue)) {
                    // Init mode keeps this restore from re-entering propertyChanged, which would
                    // ask the same question again. Because init mode does not refresh the client,
                    // the field is redrawn by hand afterwards.
                    this.getModel().beginInit();
                    // The old object is reloaded by its cached id from bos_entityobject.
                    this.getModel().setValue("bizobject", BusinessDataServiceHelper.loadSingleFromCache(oldvalue, "bos_entityobject"));
                    this.getModel().endInit();
                    this.getView().updateView("bizobject");
                }

            }
        }
    }
}
