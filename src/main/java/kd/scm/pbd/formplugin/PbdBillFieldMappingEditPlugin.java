/*
 * Edits a mapping between a source bill type and a target business entity, kept as rows of the
 * colsmap entry, each pairing a source field key, a target field key and an optional formula.
 * Clicking a row's name cell opens a modal picker, either a field tree or the formula editor.
 * closedCallBack routes the picker's returned data by action id back into the current row. On load
 * the name cells are filled from entity metadata in the user's language, and property-change
 * handlers clear dependent cells so that a source field does not outlive the target field or bills
 * it was chosen against.
 */
package kd.scm.pbd.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.scm.pbd.common.strategy.FilterStrategy;
import kd.scm.pbd.common.strategy.IColsSelectStrategy;
import kd.scm.pbd.common.strategy.SimpleStrategy;
import kd.scm.pbd.common.strategy.TypeSelectStategy;
import kd.scm.pbd.common.utils.MetaHelper;
import kd.scm.pbd.common.utils.MultiLangUtils;
import kd.scm.pbd.common.utils.SelectParams;

/**
 * kd.scm.pbd.formplugin.PbdBillFieldMappingEditPlugin
 * 业务单据字段映射编辑页面插件
 */
public class PbdBillFieldMappingEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private final static Log log = LogFactory.getLog(PbdBillFieldMappingEditPlugin.class);

    /**
     * Action ids given to CloseCallBack; closedCallBack switches on them, so each picker's result
     * reaches the handler matching the picker that was opened.
     */
    private static final String TARGET_OBJ_COL_CB = "targetObjColCB";
    private static final String SOURCE_BILL_COL_CB = "sourceBillColCB";
    private static final String FORMULA_CB = "formulaCB";

    /**
     * After data loads, resolves the two header references to entity metadata once, then fills
     * each colsmap row's display cells from its stored keys.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        IDataModel model = this.getModel();
        Object sourceBill = model.getValue("sourcebill");
        Object targetObj = model.getValue("targetobj");
        String langName = RequestContext.get().getLang().name();

        // An unset reference gives an empty number, which becomes a null metadata type, and
        // bindColNames then skips that side for every row.
        String sourceBillNumber = sourceBill instanceof DynamicObject ? ((DynamicObject) sourceBill).getString("number") : "";
        String targetObjNumber = targetObj instanceof DynamicObject ? ((DynamicObject) targetObj).getString("number") : "";
        MainEntityType sourceBillDt = "".equals(sourceBillNumber) ? null : EntityMetadataCache.getDataEntityType(sourceBillNumber);
        MainEntityType targetObjDt = "".equals(targetObjNumber) ? null : EntityMetadataCache.getDataEntityType(targetObjNumber);

        int count = model.getEntryRowCount("colsmap");
        for (int i = 0; i < count; i++) {
            this.bindColNames(i, langName, sourceBillDt, targetObjDt);
        }
        // The cells filled above are derived from stored keys, so the model is marked unchanged; a
        // freshly opened bill then does not count as edited.
        model.setDataChanged(false);
    }

    /**
     * Fills one row's display cells: the source and target field names in langName, and
     * formuladesc from the serialized formula held in formula_tag.
     */
    private void bindColNames(int index, String langName, MainEntityType sourceBillDt, MainEntityType targetObjDt) {
        IDataModel model = this.getModel();
        // 显示对应字段的国际化名称
        String sourceValue = (String) model.getValue("sourcebillcol", index);
        if (sourceBillDt != null && StringUtils.isNotBlank(sourceValue)) {
            String sourceColName = MultiLangUtils.getEntityKeyWithLang(langName, sourceBillDt, sourceValue);
            model.setValue("sourcebillcolno", sourceColName, index);
        }

        // 显示对应字段的国际化名称
        String targetValue = (String) model.getValue("targetobjcol", index);
        if (targetObjDt != null && StringUtils.isNotBlank(targetValue)) {
            String targetColName = MultiLangUtils.getEntityKeyWithLang(langName, targetObjDt, targetValue);
            model.setValue("targetobjcolno", targetColName, index);
        }

        // formula_tag holds the formula as CRCondition JSON; when it is blank the row has no
        // formula and formuladesc is left untouched.
        String formulaExpr = (String) model.getValue("formula_tag", index);

        if (formulaExpr == null || StringUtils.isBlank(formulaExpr)) {
            return;
        }

        try {
            CRCondition formula = SerializationUtils.fromJsonString(formulaExpr, CRCondition.class);
            // The text shown is picked in order: the expression translated for langName, then the
            // raw expression, then the description's locale value. If all three are missing,
            // formuladesc is not set.
            String transFormulaExpr = formula.getLocaleExprTran().get(langName);
            if (transFormulaExpr == null || StringUtils.isBlank(transFormulaExpr)) {
                String expression = formula.getExpression();
                if (StringUtils.isBlank(expression)) {
                    LocaleString description = formula.getDescription();
                    if (description != null) {
                        model.setValue("formuladesc", description.getLocaleValue(), index);
                    }
                } else {
                    model.setValue("formuladesc", expression, index);
                }
            } else {
                model.setValue("formuladesc", transFormulaExpr, index);
            }
        } catch (Exception e) {
            log.error("计算公式翻译错误：" + formulaExpr, e);
            this.getView().showErrorNotification("Translate fail:" + formulaExpr);
        }
    }

    /**
     * Registers the three display cells as clickable so that click can open a picker for each of
     * them.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("targetobjcolno", "sourcebillcolno", "formuladesc");
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "targetobjcolno":
                this.clickTargetObjCol(evt);
                break;
            case "sourcebillcolno":
                this.clickSourceBillCol(evt);
                break;
            case "formuladesc":
                this.clickFormula();
                break;
            default:
        }
    }
    /**
     * Opens the source bill's field tree for the current row, filtered by a TypeSelectStategy
     * built from the row's target property.
     */
    private void clickSourceBillCol(EventObject evt) {
        IDataModel model = this.getModel();
        DynamicObject sourceBill = (DynamicObject) model.getValue("sourcebill");

        if (sourceBill == null) {
            String message = ResManager.loadKDString("来源单据为空，请先选择来源单据。", "PbdBillFieldMappingEditPlugin_0", "scm-pbd-formplugin");
            this.getView().showTipNotification(message);
            return;
        }

        String sourcebilltype = sourceBill.getString("number");
        DynamicObject targetObj = (DynamicObject)model.getValue("targetobj");
        String targetObjtype = targetObj.getString("number");
        int index = model.getEntryCurrentRowIndex("colsmap");
        String prop = (String)model.getValue("targetobjcol", index);
        // A target field must be chosen first, because the source choices are built from the
        // target property.
        if (StringUtils.isEmpty(prop)) {
            String message = ResManager.loadKDString("当前行目标业务实体名称为空，请先选择目标业务实体名称。", "PbdBillFieldMappingEditPlugin_1", "scm-pbd-formplugin");
            this.getView().showTipNotification(message);
        } else {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(targetObjtype);
            // A stored key may carry an entry prefix, e.g. entryentity.qty; only the last segment,
            // qty, is looked up on the target entity.
            String[] props = prop.split("\\.");
            if (props.length > 1) {
                prop = props[props.length - 1];
            }

            IDataEntityProperty property = dataEntityType.findProperty(prop);
            String caption = String.format(ResManager.loadKDString("选择“%s”的映射字段", "PbdBillFieldMappingEditPlugin_2", "scm-pbd-formplugin"), property.getDisplayName().getLocaleValue());
            this.showColsTreePage(sourcebilltype, new TypeSelectStategy(property), SOURCE_BILL_COL_CB, caption);
        }
    }
    /**
     * Does nothing while no target entity is set; otherwise it opens the target entity's field
     * tree, leaving out fields already used as a target in any row.
     */
    private void clickTargetObjCol(EventObject evt) {
        DynamicObject targetObj = (DynamicObject)this.getModel().getValue("targetobj");
        if (targetObj == null) {
            return;
        }
        String caption = String.format(ResManager.loadKDString("选择“%s”字段", "PbdBillFieldMappingEditPlugin_3", "scm-pbd-formplugin"), targetObj.getString("name"));
        this.showColsTreePage(targetObj.getString("number"), this.buildTargetObjSelectStrategy(), TARGET_OBJ_COL_CB, caption);
    }

    /**
     * Collects the last key segment of each row's non-empty target field, e.g. entryentity.qty
     * gives qty, and wraps the list in a FilterStrategy. Being protected, it may be overridden to
     * supply another strategy.
     */
    protected IColsSelectStrategy buildTargetObjSelectStrategy() {
        List<String> existCols = new ArrayList<>(16);
        DynamicObjectCollection colsMap = this.getModel().getEntryEntity("colsmap");

        for (DynamicObject colMap : colsMap) {
            String targetObjCol = colMap.getString("targetobjcol");
            if (StringUtils.isNotEmpty(targetObjCol)) {
                String[] splitKey = targetObjCol.split("\\.");
                if (splitKey.length > 1) {
                    targetObjCol = splitKey[splitKey.length - 1];
                }
                existCols.add(targetObjCol);
            }
        }

        return new FilterStrategy(existCols);
    }
    /**
     * Binds the picker's close to this plugin under closeCallBackKey, so closedCallBack receives
     * the result with that action id.
     */
    private void showColsTreePage(String entityNumber, IColsSelectStrategy strategy, String closeCallBackKey, String caption) {
        this.showColsTreePage(this.getView(), entityNumber, strategy, new CloseCallBack(this, closeCallBackKey), caption);
    }

    /**
     * A null strategy falls back to SimpleStrategy. MetaHelper builds the field tree from the
     * entity's metadata through the strategy, and the tree goes to the picker as JSON.
     */
    private void showColsTreePage(IFormView view, String entityNumber, IColsSelectStrategy strategy, CloseCallBack closeCallBack, String caption) {
        if (strategy == null) {
            strategy = new SimpleStrategy();
        }

        SelectParams params = new SelectParams();
        MetaHelper metaHelper = new MetaHelper(strategy, entityNumber);
        String jsonTree = metaHelper.buildTree2JSON();
        params.setJsonTree(jsonTree);
        FormShowParameter fp = readyColsTreePage(params, closeCallBack);
        // Without a caption the form keeps its own title.
        if (StringUtils.isNotEmpty(caption)) {
            fp.setCaption(caption);
        }

        view.showForm(fp);
    }
    /**
     * Prepares a modal pbd_colstree_select form whose custom parameters are the SelectParams
     * entries, which hold the JSON tree.
     */
    private static FormShowParameter readyColsTreePage(SelectParams params, CloseCallBack callBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pbd_colstree_select");
        showParameter.getCustomParams().putAll(params.toMap());
        showParameter.setCloseCallBack(callBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        return showParameter;
    }

    /**
     * Routes a closed picker's result by action id; unknown ids are ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        switch (actionId) {
            case TARGET_OBJ_COL_CB:
                this.targetObjColCloseCallBack(e);
                break;
            case SOURCE_BILL_COL_CB:
                this.sourceBillColCloseCallBack(e);
                break;
            case FORMULA_CB:
                this.callBackFormula(e);
                break;
            default:
        }
    }


    /**
     * Writes the first selected node into the current row: its id becomes the stored source field
     * key and its text the shown name.
     */
    private void sourceBillColCloseCallBack(ClosedCallBackEvent e) {
        IDataModel model = this.getModel();
        int index = model.getEntryCurrentRowIndex("colsmap");
        JSONArray data = this.parseReturnData(e);
        if (data != null && !data.isEmpty()) {
            // beginInit/endInit hold back property-change events; without them, setting
            // sourcebillcolno would run changeSourceBillColNo and clear the key just stored.
            model.beginInit();

            JSONObject info = data.getJSONObject(0);
            model.setValue("sourcebillcol", info.getString("id"), index);
            model.setValue("sourcebillcolno", info.getString("text"), index);
            model.endInit();
            // Since events were held back, the entry grid is refreshed explicitly to show the new
            // values.
            this.getView().updateView("colsmap");
        }
    }

    /**
     * Stores the chosen target field and clears the row's source field, since the source choice
     * was filtered against the previous target property.
     */
    private void targetObjColCloseCallBack(ClosedCallBackEvent e) {
        IDataModel model = this.getModel();
        int index = model.getEntryCurrentRowIndex("colsmap");
        JSONArray data = this.parseReturnData(e);
        if (data != null && !data.isEmpty()) {
            // Suppressing events keeps changeTargetObjColNo from wiping the target key set here.
            model.beginInit();
            JSONObject info = data.getJSONObject(0);
            model.setValue("targetobjcol", info.getString("id"), index);
            model.setValue("targetobjcolno", info.getString("text"), index);
            model.setValue("sourcebillcol", null,index);
            model.setValue("sourcebillcolno", null, index);
            model.endInit();
            this.getView().updateView("colsmap");
        }
    }

    /**
     * Return data is expected as a JSON array string. A non-string value or malformed JSON is
     * turned into a KDBizException that carries the parse message and the raw data.
     */
    public JSONArray parseReturnData(ClosedCallBackEvent evt) {
        Object data = evt.getReturnData();

        try {
            return JSON.parseArray((String)data);
        } catch (Exception e) {
            throw new KDBizException(String.format(this.getMsgReturnDataFail(), e.getMessage(), data));
        }
    }
    /**
     * Message template: %1$s takes the error text, %2$s the raw returned data.
     */
    private String getMsgReturnDataFail() {
        return ResManager.loadKDString("返回的数据解析失败：%1$s 参数：%2$s。", "PbdBillFieldMappingEditPlugin_4", "scm-pbd-formplugin");
    }

    /**
     * Only the newentry operation is checked here; any other operation passes through.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String type = ((FormOperate) args.getSource()).getType();
        switch (type) {
            case "newentry":
                this.beforeDoNewEntry(args);
                break;
            default:
        }
    }

    /**
     * Cancels adding a row while no target entity is set, since each row's field choices are made
     * against that entity.
     */
    private void beforeDoNewEntry(BeforeDoOperationEventArgs args) {
        Object targetObj = this.getModel().getValue("targetobj");
        if (targetObj == null) {
            args.setCancel(true);
            String cancelMessage = ResManager.loadKDString("请先选择“目标业务实体”。", "PbdBillFieldMappingEditPlugin_5", "scm-pbd-formplugin");
            args.setCancelMessage(cancelMessage);
            this.getView().showErrorNotification(cancelMessage);
        }
    }

    /**
     * After a save, sets the current user as modifier on the model and refreshes that field on the
     * view.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "save":
                long currUserId = RequestContext.get().getCurrUserId();
                this.getModel().setValue("modifier", currUserId);
                this.getView().updateView("modifier");
            default:
        }

    }

    /**
     * Sends each field change to the handler that clears the cells depending on it; other fields
     * are ignored.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "sourcebill":
                this.changeSourceBill(e);
                break;
            case "targetobj":
                this.changeTargetObj(e);
                break;
            case "targetobjcolno":
                this.changeTargetObjColNo(e);
                break;
            case "sourcebillcolno":
                this.changeSourceBillColNo(e);
                break;
            case "selectvalue":
                this.selectValueChanged(e);
                break;
            default:
                break;
        }
    }

    /**
     * Picker callbacks write this cell with events held back, so this runs for other changes to
     * it, such as clearing the cell, and then drops the stored target key and the row's source
     * field.
     */
    private void changeTargetObjColNo(PropertyChangedArgs e) {
        // Its own writes are held back too, so they do not re-enter propertyChanged.
        this.getModel().beginInit();
        ChangeData[] datas = e.getChangeSet();
        for (ChangeData changeData : datas) {
            int rowIndex = changeData.getRowIndex();
            this.getModel().setValue("sourcebillcol", null, rowIndex);
            this.getModel().setValue("sourcebillcolno", null, rowIndex);
            this.getModel().setValue("targetobjcol", null, rowIndex);
        }
        this.getModel().endInit();
        this.getView().updateView();
    }

    /**
     * Same pattern for the source name cell: once the shown name changes, the stored source key is
     * dropped so the two cannot disagree.
     */
    private void changeSourceBillColNo(PropertyChangedArgs e) {
        this.getModel().beginInit();
        ChangeData[] datas = e.getChangeSet();

        for (ChangeData changeData : datas) {
            int rowIndex = changeData.getRowIndex();
            this.getModel().setValue("sourcebillcol", null, rowIndex);
        }

        this.getModel().endInit();
        this.getView().updateView();
    }

    /**
     * A new target entity deletes every colsmap row, because the rows' fields were chosen against
     * the old one. bizapp is taken from the new entity's bizappid only while bizapp is still
     * empty.
     */
    private void changeTargetObj(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        model.deleteEntryData("colsmap");
        Object bizappObj = model.getValue("bizapp");
        ChangeData[] datas = e.getChangeSet();

        for (ChangeData changeData : datas) {
            DynamicObject newValue = (DynamicObject)changeData.getNewValue();
            if (bizappObj == null && newValue != null) {
                model.setValue("bizapp", newValue.getDynamicObject("bizappid"));
            }
        }
    }
    /**
     * A new source bill keeps the rows but blanks each row's source field cells, which referred to
     * the old bill's fields.
     */
    private void changeSourceBill(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        DynamicObjectCollection colsMap = model.getEntryEntity("colsmap");
        if (!colsMap.isEmpty()) {
            model.beginInit();

            for(int i = 0; i < colsMap.size(); ++i) {
                model.setValue("sourcebillcol", null, i);
                model.setValue("sourcebillcolno", null, i);
            }

            model.endInit();
            this.getView().updateView();
        }
    }

    /**
     * Clears the row's source field and all three formula cells. These writes are not wrapped in
     * beginInit, so clearing sourcebillcolno also runs changeSourceBillColNo, which clears
     * sourcebillcol again.
     */
    private void selectValueChanged(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();

        for (ChangeData changeData : changeSet) {
            int rowIndex = changeData.getRowIndex();
            this.getModel().setValue("sourcebillcolno", null, rowIndex);
            this.getModel().setValue("sourcebillcol", null, rowIndex);
            this.getModel().setValue("formuladesc", null, rowIndex);
            this.getModel().setValue("formula", null, rowIndex);
            this.getModel().setValue("formula_tag", null, rowIndex);
        }
    }

    /**
     * Opens the botp_formula editor on the current row's formula, passing it the source bill's
     * property tree and the serialized function types.
     */
    private void clickFormula() {
        int row = this.getModel().getEntryCurrentRowIndex("colsmap");
        DynamicObject sourceDyc = (DynamicObject)this.getModel().getValue("sourcebill");
        if (sourceDyc == null) {
            String message = ResManager.loadKDString("来源单据为空，请先选择来源单据。", "PbdBillFieldMappingEditPlugin_6", "scm-pbd-formplugin");
            this.getView().showTipNotification(message);
        } else {
            String formulaJson = (String) this.getModel().getValue("formula_tag", row);
            String entityName = sourceDyc.getString("number");
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
            // The options add entry keys as prefixes, primary keys and base-data reference
            // properties to the tree, so a formula can refer to entry fields and referenced base
            // data.
            PropTreeBuildOption ops = new PropTreeBuildOption();
            ops.setIncludeEntryEntityAsKeyPrefix(true);
            ops.setIncludePKField(true);
            ops.setIncludeBDRefProp(true);
            ops.setIncludeBDPropPK(true);
            TreeNode billTreeNode = FormTreeBuilder.buildDynamicPropertyTree(dataEntityType, ops);
            String fldNodes = SerializationUtils.toJsonString(billTreeNode);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getCustomParams().put("formula", formulaJson);
            showParameter.getCustomParams().put("entitynumber", dataEntityType.getName());
            showParameter.getCustomParams().put("treenodes", fldNodes);
            FunctionTypes functionTypes = FunctionTypes.get();
            String funcsXML = FunctionTypes.serializeToXML(functionTypes);
            showParameter.getCustomParams().put("functiontypes", funcsXML);
            showParameter.setFormId("botp_formula");
            showParameter.setCloseCallBack(new CloseCallBack(this, FORMULA_CB));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
    }
    /**
     * A null return leaves the row as is. Otherwise the returned JSON goes into formula_tag and
     * its expression description into formuladesc; bindColNames parses the same JSON when the bill
     * is loaded again.
     */
    private void callBackFormula(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        if (returnData == null) {
            return;
        }
        CRCondition formula = SerializationUtils.fromJsonString(returnData.toString(), CRCondition.class);
        int row = this.getModel().getEntryCurrentRowIndex("colsmap");
        if (formula != null) {
            this.getModel().setValue("formula_tag", returnData.toString());
            this.getModel().setValue("formuladesc", formula.getExprDesc(), row);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {

    }
}
