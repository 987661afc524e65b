/*
 * Runs a formula editor dialog. It reads a serialized formula, a field tree, a type code and
 * optional trial-calculation settings from the opener's custom parameters. It shows the
 * expression, its description and a translated copy in which variable ids become tree captions.
 * The user builds the expression with operator buttons, tree double-clicks and a function picker,
 * which all insert through FormulaEditHelper, and every expression change re-runs the translation.
 * OK rebuilds the formula from the original parameter plus the current model values, validates it
 * and returns it as JSON to the parent. Trial calculation stores picked record keys in the model
 * and runs a configured or default calculation service on them.
 */
package kd.scm.pbd.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.func.FuncSettingHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.FormulaException;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.scm.common.control.PbdLargeTextEdit;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pbd.business.formula.model.PbdCRFormula;
import kd.scm.pbd.business.formula.model.PbdFormulaVarPrehandle;
import kd.scm.pbd.business.formula.model.PbdFormulaVarPrehandleItem;
import kd.scm.pbd.business.formula.service.PbdFormulaCalService;
import kd.scm.pbd.business.formula.service.impl.PbdDefaultFormulaCalServiceImpl;

public class PbdFormulaEditPlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {

    /**
     * Written to only when a trial calculation throws, to keep the stack trace.
     */
    private final Log log = LogFactory.getLog(getClass());

    private static final String FEXPRESSION = "fexpression";
    private static final String TREENODES = "treenodes";
    private static final String FORMULA = "formula";

    private static final String BTNOK = "btnok";
    private static final String BTNCANCEL = "btncancel";

    private static final String KEY_FDESCRIPTION = "fdescription";
    private static final String CLR = "clr";
    private static final String BACKSPACE = "backspace";
    private static final String RIGHT_BRACKETS = ")";
    private static final String LEFT_BRACKETS = "(";
    /**
     * Id of the placeholder root added when no field tree is passed in; a double-click on it is
     * mapped to an empty string.
     */
    private static final String HEADNODEID = "0";
    private static final String TV_FIELDS = "tv_fields";
    private static final String TYPE = "type";
    /**
     * Same key as FEXPRESSION; the model field that holds the raw expression and that
     * FormulaEditHelper edits.
     */
    private static final String KEY_EXPRESSION = "fexpression";
    private static final String KEY_FTRANEXPR = "ftranexpr";

    private static final String KEY_TRYCALDATAS = "trycaldatas";
    private static final String BTN_TRYCAL = "trycal";
    private static final String CCB_TRYCALDATA = "ccb_trycaldata";
    private static final String Key_btnFunction = "btnfunction";
    /**
     * Same key as TREENODES; read as the tree JSON that is also handed on to the function picker.
     */
    private static final String CustParamKey_TreeNodes = "treenodes";
    private static final String CustParamKey_EntityNumber = "entitynumber";
    private static final String CustParamKey_FunctionTypes = "functiontypes";
    /**
     * The model field with this key holds the prehandle description, and the field with the "_tag"
     * suffix holds the full prehandle object as JSON.
     */
    private static final String KEY_VAR_PREHANDLE = "var_prehandle";
    /**
     * Key under which the merged prehandle JSON is passed to the popup opened from the custom
     * control.
     */
    private static final String PARAM_VAR_PREHANDLE = "param_var_prehandle";


    @Override
    public void initialize() {
        super.initialize();
        // Registering the key as a custom control lets onGetControl supply a PbdLargeTextEdit for
        // it.
        this.getView().addCustomControls(new String[]{KEY_VAR_PREHANDLE});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNOK, BTNCANCEL);
        addClickListeners(Key_btnFunction, CLR, BACKSPACE);
        // Every key here except the two trial keys falls through click to clickOperatorBtn; an
        // unknown key there inserts nothing.
        addClickListeners(
                new String[]{"btnadd", "btnsubtraction", "btnmultiplication", "btndivison",
                        "btnequal", "btnnotequal", "btnlessthen", "btnmorethen", "btnlessequal", "btnmoreequal",
                        "btnand", "btnor",
                        "btnsum", "btnavg", "btnmin", "btnmax", "btnleft", "btnright",
                        "btnif", "btncount", KEY_TRYCALDATAS, BTN_TRYCAL});
        TreeView tv = this.getView().getControl(TV_FIELDS);
        // Double-clicks go to treeNodeDoubleClick, which inserts the node id into the expression.
        tv.addTreeNodeClickListener(this);

        Search search = this.getView().getControl("searchfield");
        // The search box may be absent from the layout, so it is only wired when found.
        if (search != null) {
            search.addEnterListener(this);
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A blank parameter yields a fresh empty formula from deserialize, so fillView still gets
        // an object.
        String formulaJson = (String) this.getView().getFormShowParameter().getCustomParam(FORMULA);
        PbdCRFormula formulaObj = deserialize(formulaJson);

        // 填充界面数据
        fillView(formulaObj);

        // 设置允许功能项
        Integer type = (Integer) this.getView().getFormShowParameter().getCustomParam(TYPE);
        // A missing type is treated as 0, which falls to default and leaves every button visible.
        if (type == null) {
            type = 0;
        }
        // Type 1 hides aggregates, count, and/or and the prehandle control; type 2 hides
        // comparisons, if and and/or; types 3 and 4 hide aggregates, if and count.
        switch (type) {
            case 1:
                this.getView().setVisible(false, "btnsum");
                this.getView().setVisible(false, "btnavg");
                this.getView().setVisible(false, "btnmin");
                this.getView().setVisible(false, "btnmax");
                this.getView().setVisible(false, "btncount");
                this.getView().setVisible(false, "btnand");
                this.getView().setVisible(false, "btnor");
                this.getView().setVisible(false, KEY_VAR_PREHANDLE);
                break;
            case 2:
                this.getView().setVisible(false, "btnequal");
                this.getView().setVisible(false, "btnnotequal");
                this.getView().setVisible(false, "btnlessthen");
                this.getView().setVisible(false, "btnmorethen");
                this.getView().setVisible(false, "btnlessequal");
                this.getView().setVisible(false, "btnmoreequal");
                this.getView().setVisible(false, "btnif");
                this.getView().setVisible(false, "btnand");
                this.getView().setVisible(false, "btnor");
                break;
            case 3:
            case 4:
                this.getView().setVisible(false, "btnsum");
                this.getView().setVisible(false, "btnavg");
                this.getView().setVisible(false, "btnmin");
                this.getView().setVisible(false, "btnmax");
                this.getView().setVisible(false, "btnif");
                this.getView().setVisible(false, "btncount");
                break;
            default:
                break;
        }
    }

    /**
     * 填充界面显示值
     */
    private void fillView(PbdCRFormula formulaObj) {
        // The expression, description, translated text and prehandle are written from the incoming
        // formula; updateFormulaObj later reads the same fields back.
        this.getModel().setValue(KEY_EXPRESSION, formulaObj.getExpression());
        this.getModel().setValue(KEY_FDESCRIPTION, formulaObj.getDescription().toString());
        String tranExpr = tranExpression(formulaObj.getExpression());
        this.getModel().setValue(KEY_FTRANEXPR, tranExpr);
        PbdFormulaVarPrehandle formulaVarPrehandle = formulaObj.getFormulaVarPrehandle();
        if (formulaVarPrehandle != null) {
            this.getModel().setValue(KEY_VAR_PREHANDLE, formulaVarPrehandle.getDesc());
            // Keeping the whole prehandle object as JSON in the tag field lets onGetControl and
            // updateFormulaObj rebuild it without the original parameter.
            this.getModel().setValue(KEY_VAR_PREHANDLE + "_tag", JSON.toJSONString(formulaVarPrehandle));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // With a tree JSON the whole tree is shown; without one only a captioned placeholder root
        // appears, so no field can be picked.
        String json = (String) this.getView().getFormShowParameter().getCustomParam(TREENODES);
        if (StringUtils.isNotEmpty(json)) {
            this.fillTreeNodes(json);
        } else {
            this.addTreeRootNode();
        }
        String formId = (String) this.getView().getFormShowParameter().getCustomParam("formId");
        // The record picker is shown only when a form id is given, since showF7Form does nothing
        // without one.
        this.getView().setVisible(StringUtils.isNotBlank(formId), KEY_TRYCALDATAS);

        String calService = (String) this.getView().getFormShowParameter().getCustomParam("calService");
        // The trial button is shown only when a calculation service class name is given.
        this.getView().setVisible(StringUtils.isNotBlank(calService), BTN_TRYCAL);

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (status != null && status == OperationStatus.VIEW) {
            // 查看状态，公式编辑控件置灰，隐藏操作面板
            this.getView().setEnable(Boolean.FALSE, "pbd_formula");
            this.getView().setVisible(Boolean.FALSE, "operatepanel");
        }

    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // Called each time the control is requested, so the popup always reflects the current
        // expression rather than the one the dialog opened with.
        if (KEY_VAR_PREHANDLE.equals(e.getKey())) {
            Map<String, Object> openParameter = new LinkedHashMap<>();
            String varPrehandleJson = (String) this.getModel().getValue(KEY_VAR_PREHANDLE + "_tag");
            PbdFormulaVarPrehandle formulaVarPrehandle = new PbdFormulaVarPrehandle();
            if (StringUtils.isNotBlank(varPrehandleJson)) {
                formulaVarPrehandle = JSON.parseObject(varPrehandleJson, PbdFormulaVarPrehandle.class);
            }
            // getCrFormulaObj takes the expression from the model, so variables typed since
            // opening are included.
            PbdCRFormula crFormulaObj = getCrFormulaObj();
            if (StringUtils.isNotBlank(crFormulaObj.getExpression())) {
                String[] variables = FormulaEngine.extractVariables(crFormulaObj.getExpression());

                // 处理存量数据
                Set<String> existVariableSet = new HashSet<>(formulaVarPrehandle.getVarPrehandleItems().size());
                for (PbdFormulaVarPrehandleItem item : formulaVarPrehandle.getVarPrehandleItems()) {
                    existVariableSet.add(item.getVariable());
                }

                for (String variable : variables) {
                    if (!existVariableSet.contains(variable)) {
                        PbdFormulaVarPrehandleItem item = new PbdFormulaVarPrehandleItem();
                        item.setVariable(variable);
                        formulaVarPrehandle.getVarPrehandleItems().add(item);
                    }
                }
                openParameter.put(PARAM_VAR_PREHANDLE, JSON.toJSONString(formulaVarPrehandle));

                // Without a non-blank expression no control is set for the key, so the popup is
                // not built.
                PbdLargeTextEdit pbdLargeTextEdit = new PbdLargeTextEdit(KEY_VAR_PREHANDLE, this.getView(), "pbd_formula_var_prehandle", openParameter);
                e.setControl(pbdLargeTextEdit);
            }

        }
    }

    /**
     * 填充字段树型
     */
    private void fillTreeNodes(String strJson) {
        // The whole serialized tree, root included, is added as one node.
        TreeNode node = SerializationUtils.fromJsonString(strJson, TreeNode.class);
        TreeView tree = (TreeView) this.getControl(TV_FIELDS);
        tree.addNode(node);
    }

    /**
     * 添加树型根节点
     */
    private void addTreeRootNode() {
        TreeNode root = new TreeNode("", HEADNODEID, ResManager.loadKDString("字段列表", "PbdFormulaEditPlugin_0", "scm-pbd-formplugin", new Object[0]));
        TreeView tree = this.getControl(TV_FIELDS);
        tree.addNode(root);
    }

    /**
     * 操作符点击
     */
    private void clickOperatorBtn(String operatorKey) {
        // Stays empty for keys not listed below, and the blank check later skips insertion for
        // them.
        String operatorValue = "";
        switch (operatorKey) {
            case "btnadd":
                operatorValue = "+";
                break;
            case "btnsubtraction":
                operatorValue = "-";
                break;
            case "btnmultiplication":
                operatorValue = "*";
                break;
            case "btndivison":
                operatorValue = "/";
                break;
            case "btnequal":
                operatorValue = "=";
                break;
            case "btnnotequal":
                operatorValue = "<>";
                break;
            case "btnlessthen":
                operatorValue = "<";
                break;
            case "btnmorethen":
                operatorValue = ">";
                break;
            case "btnlessequal":
                operatorValue = "<=";
                break;
            case "btnmoreequal":
                operatorValue = ">=";
                break;
            case "btnand":
                operatorValue = "and";
                break;
            case "btnor":
                operatorValue = "or";
                break;
            case "btnleft":
                operatorValue = LEFT_BRACKETS;
                break;
            case "btnright":
                operatorValue = RIGHT_BRACKETS;
                break;
            case "btnsum":
                // The %s placeholders are later filled with the selected leaf field id.
                operatorValue = "sum(%s)";
                break;
            case "btnavg":
                operatorValue = "avg(%s)";
                break;
            case "btnmin":
                operatorValue = "min(%s)";
                break;
            case "btnmax":
                operatorValue = "max(%s)";
                break;
            case "btncount":
                operatorValue = "count(%s)";
                break;
            case "btnif":
                // The blanks stand for the condition, true value and false value for the user to
                // fill in.
                operatorValue = "if( , , )";
                break;
            default:
                break;
        }

        if (!StringUtils.isBlank(operatorValue)) {
            if (operatorValue.contains("%s")) {
                // E.g. a selected leaf "qty" turns "sum(%s)" into "sum(qty)"; with no valid
                // selection a tip is shown and "sum()" is inserted.
                operatorValue = String.format(operatorValue, this.currentSelectNode());
            }
            // The button key is passed as the source control so the helper knows where the insert
            // came from.
            FormulaEditHelper.insertExpression(this.getView(), operatorKey, KEY_EXPRESSION, operatorValue);
        }
    }

    private void showFuncSetting() {
        // The function list comes from the custom parameter, else the page cache, else it is
        // serialized from FunctionTypes.get() and cached so later opens skip the serialization.
        String funcsXML = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_FunctionTypes);
        if (StringUtils.isBlank(funcsXML)) {
            funcsXML = getPageCache().get(CustParamKey_FunctionTypes);
            if (StringUtils.isBlank(funcsXML)) {
                FunctionTypes functionTypes = FunctionTypes.get();
                funcsXML = FunctionTypes.serializeToXML(functionTypes);
                getPageCache().put(CustParamKey_FunctionTypes, funcsXML);
            }
        }
        String jsonNode = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_TreeNodes);
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_EntityNumber);
        // The picker's result comes back in closedCallBack under the btnfunction action id.
        CloseCallBack closeCallBack = new CloseCallBack(this, Key_btnFunction);
        FuncSettingHelper.show(funcsXML, entityNumber, jsonNode, null, this.getView(), closeCallBack);
    }

    /**
     * 获取当前选择节点
     */
    private String currentSelectNode() {
        TreeView treeView = this.getControl(TV_FIELDS);
        // The focus node is read from the tree state, so a node only clicked or searched counts as
        // selected.
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        if (focusNode == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择对象属性。", "PbdFormulaEditPlugin_1", "scm-pbd-formplugin", new Object[0]));
            return "";
        }
        String json = (String) this.getView().getFormShowParameter().getCustomParam(TREENODES);
        TreeNode node = SerializationUtils.fromJsonString(json, TreeNode.class);
        String nodeId = (String) focusNode.get("id");
        // Only leaf nodes count as concrete fields. Lookup uses the tree from the custom
        // parameter, not the tree currently shown, which may be filtered; a node not in it (such
        // as the placeholder root shown without one) is no field either.
        TreeNode selected = node == null ? null : node.getTreeNode(nodeId);
        // A node whose children list is empty rather than null is also rejected here.
        if (selected == null || selected.getChildren() != null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择具体属性。", "PbdFormulaEditPlugin_2", "scm-pbd-formplugin", new Object[0]));
            return "";
        }
        return nodeId;
    }

    @Override
    public void treeNodeDoubleClick(TreeNodeEvent e) {
        String currNodeId = (String) e.getNodeId();
        // The placeholder root maps to an empty id, which inserts nothing useful and is looked up
        // as "" in the enable map.
        if (HEADNODEID.equals(currNodeId)) {
            currNodeId = "";
        }
        JSONObject jsonObject = (JSONObject) this.getView().getFormShowParameter().getCustomParam("nodeIsEnabled");
        // With an enable map only ids mapped to true can be inserted; ids missing from it or
        // mapped to false are ignored. Without the map every node is allowed.
        if (jsonObject != null && (jsonObject.get(currNodeId) == null || !((Boolean) jsonObject.get(currNodeId)))) {
            return;
        }
        FormulaEditHelper.insertExpression(this.getView(), TV_FIELDS, KEY_EXPRESSION, currNodeId);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        if (BTNOK.equalsIgnoreCase(ctlSource.getKey())) {
            // The formula is rebuilt and validated before returning; checkFormula throws
            // KDBizException on a bad expression, so the dialog stays open and nothing is
            // returned.
            PbdCRFormula formulaObj = getCrFormulaObj();
            checkFormula(formulaObj);
            // checkFormula has already set the translated text and, if blank, the description, so
            // both are part of the returned JSON.
            this.getView().returnDataToParent(SerializationUtils.toJsonString(formulaObj));
            this.getView().close();
        } else if (BTNCANCEL.equalsIgnoreCase(ctlSource.getKey())) {
            this.getView().close();
        } else if (CLR.equalsIgnoreCase(ctlSource.getKey())) {
            this.getModel().setValue(KEY_EXPRESSION, "");
            // Clearing the expression also resets the cursor so the next insert starts at the
            // front.
            FormulaEditHelper.setCursorIndex(this.getView(), KEY_EXPRESSION, 0);
        } else if (BACKSPACE.equalsIgnoreCase(ctlSource.getKey())) {
            FormulaEditHelper.backSpaceExpression(this.getView(), BACKSPACE, KEY_EXPRESSION);
        } else if (KEY_TRYCALDATAS.equals(ctlSource.getKey())) {
            String formId = (String) this.getView().getFormShowParameter().getCustomParam("formId");
            showF7Form(formId);
        } else if (BTN_TRYCAL.equals(ctlSource.getKey())) {
            PbdCRFormula formulaObj = getCrFormulaObj();
            if (formulaObj == null) return;
            String formId = (String) this.getView().getFormShowParameter().getCustomParam("formId");
            Object result;
            // Any failure, including a bad service class, is shown as a notification and logged,
            // and the result form is not opened.
            try {
                result = this.tryCal(formId, formulaObj);
            } catch (Exception e) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("试算失败：%s", "PbdFormulaEditPlugin_3", "scm-pbd-formplugin", new Object[0]), e.getMessage()));
                log.warn(ExceptionUtil.getStackTrace(e));
                return;
            }

            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("ide_largertextedit");
            fsp.getOpenStyle().setShowType(ShowType.Modal);

            // The result is pretty-printed JSON with null map values kept, dates formatted and
            // BigDecimals written without exponents, shown in a modal large-text form.
            fsp.setCustomParam("largeTextValue", JSON.toJSONString(result, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat, SerializerFeature.WriteBigDecimalAsPlain));

            this.getView().showForm(fsp);
        } else if (Key_btnFunction.equals(ctlSource.getKey())) {
            showFuncSetting();
        } else {
            this.clickOperatorBtn(ctlSource.getKey());
        }
    }

    private Object tryCal(String formId, PbdCRFormula formulaObj) {
        // The field holds a JSON list of primary keys written by closedCallBack; a blank field
        // gives an empty list.
        String tryCalDataStr = (String) this.getModel().getValue(KEY_TRYCALDATAS);
        List<Object> tryCalDatas = new ArrayList<>();
        if (StringUtils.isNotBlank(tryCalDataStr)) {
            tryCalDatas = (List<Object>) SerializationUtils.fromJsonString(tryCalDataStr, List.class);
        }

        String calService = (String) this.getView().getFormShowParameter().getCustomParam("calService");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        // The service is a class name loaded by reflection and built with its no-arg constructor;
        // load or construction failures are wrapped in RuntimeException for click to report.
        if (StringUtils.isNotBlank(calService)) {
            try {
                Class<PbdFormulaCalService> formulaCalServiceClass = (Class<PbdFormulaCalService>) Class.forName(calService);
                try {
                    PbdFormulaCalService formulaCalService = formulaCalServiceClass.newInstance();
                    // The whole custom parameter map is handed on so the service can read any
                    // opener setting.
                    return formulaCalService.tryCal(formId, formulaObj, tryCalDatas, customParams);
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        } else {
            // default
            return new PbdDefaultFormulaCalServiceImpl().tryCal(formId, formulaObj, tryCalDatas, customParams);
        }
    }

    private PbdCRFormula getCrFormulaObj() {
        // Each call starts from the original formula parameter, so properties the dialog does not
        // edit carry over unchanged.
        String formulaJson = (String) this.getView().getFormShowParameter().getCustomParam(FORMULA);
        PbdCRFormula formulaObj = deserialize(formulaJson);
        updateFormulaObj(formulaObj);
        return formulaObj;
    }

    private void showF7Form(String formId) {
        // Without a form id there is no list to pick from, so nothing opens.
        if (StringUtils.isBlank(formId)) return;
        ListShowParameter showListForm = CoreShowFormHelper.createShowListForm(formId, true);

        String tryCalDataJson = (String) this.getModel().getValue(KEY_TRYCALDATAS);
        // Keys picked before are passed as selected rows so the list opens with them preselected.
        if (StringUtils.isNotBlank(tryCalDataJson)) {
            List<Object> tryCalData = (List<Object>) SerializationUtils.fromJsonString(tryCalDataJson, List.class);
            showListForm.setSelectedRows(tryCalData.toArray());
        }

        showListForm.setCloseCallBack((new CloseCallBack(this, CCB_TRYCALDATA)));
        this.getView().showForm(showListForm);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (CCB_TRYCALDATA.equals(closedCallBackEvent.getActionId())) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // An empty or cancelled selection keeps the previous trial data.
            if (!ObjectUtils.isEmpty(selectedRows)) {
                // The set drops duplicate keys; they are stored as a JSON array that tryCal and
                // showF7Form read back.
                Set<Object> pks = new HashSet<>(selectedRows.size());
                for (ListSelectedRow row : selectedRows) {
                    pks.add(row.getPrimaryKeyValue());
                }
                this.getModel().setValue(KEY_TRYCALDATAS, SerializationUtils.toJsonString(pks));
            }
        }
        if (StringUtils.equals(closedCallBackEvent.getActionId(), Key_btnFunction)) {
            // A blank return, such as a closed picker, inserts nothing.
            if (StringUtils.isBlank(closedCallBackEvent.getReturnData())) return;
            this.receiveFuncSetting((String) closedCallBackEvent.getReturnData());
        }
    }

    private void receiveFuncSetting(String funcSetting) {
        FormulaEditHelper.insertExpression(this.getView(), Key_btnFunction, KEY_EXPRESSION, funcSetting);
    }

    /**
     * 表达式校验
     */
    private void checkFormula(PbdCRFormula formulaObj) {
        String expression = formulaObj.getExpression();
        // The 255-character limit is checked before any parsing.
        if (expression.length() > 255) {
            throw new KDBizException(ResManager.loadKDString("表达式长度超出限制。", "PbdFormulaEditPlugin_4", "scm-pbd-formplugin", new Object[0]));
        }
        try {
            // Translation parses the expression through FormulaEngine, so this step is also the
            // syntax check.
            String tranExpr = tranFormula(formulaObj);
            formulaObj.setExprTran(tranExpr);
            // Only the current locale value is tested; when blank, the translated text becomes the
            // description.
            if (StringUtils.isBlank(formulaObj.getDescription().getLocaleValue())) {
                formulaObj.setDescription(new LocaleString(tranExpr));
            }
        } catch (FormulaException exp) {
            // A FormulaException reports its cause's message when it has one, since that usually
            // holds the parser's detail.
            throw new KDBizException(String.format(ResManager.loadKDString("表达式有语法错误：%s。", "PbdFormulaEditPlugin_5", "scm-pbd-formplugin", new Object[0]), exp.getCause() != null ? exp.getCause().getMessage() : exp.getMessage()));
        } catch (Exception exp) {
            throw new KDBizException(String.format(ResManager.loadKDString("表达式有语法错误：%s。", "PbdFormulaEditPlugin_5", "scm-pbd-formplugin", new Object[0]), exp.getMessage()));
        }
    }


    /**
     * 表达式翻译
     */
    private String tranFormula(PbdCRFormula formulaObj) {
        return tranExpression(formulaObj.getExpression());
    }

    private String tranExpression(String expression) {
        // Blank input yields an empty string without calling the formula engine.
        if (StringUtils.isBlank(expression)) {
            return "";
        }
        String expressionDesc = expression;
        String[] vars = FormulaEngine.extractVariables(expression);
        // An expression with no variables, or only a blank one, is returned unchanged.
        if (vars.length == 0 || StringUtils.isBlank(vars[0])) {
            return expressionDesc;
        }

        String json = (String) this.getView().getFormShowParameter().getCustomParam(TREENODES);
        // Without a tree the empty root finds no nodes, so every variable keeps its raw name.
        TreeNode rootNode = new TreeNode();
        if (StringUtils.isNotBlank(json)) {
            rootNode = SerializationUtils.fromJsonString(json, TreeNode.class);
        }

        List<String> orderVars = new ArrayList<>(10);
        orderVars.addAll(Arrays.asList(vars));
        // 按照长度降序排列变量
        orderVars.sort((o1, o2) -> {
            if (o1.length() > o2.length()) return -1;
            else if (o1.length() < o2.length()) return 1;
            else return o2.compareTo(o1);

        });

        Map<String, String> tmpVariables = new HashMap<>(16);
        int i = 1;
        for (String var : orderVars) {
            // Each variable is first swapped for a numbered placeholder so that captions put in
            // later are not matched by the remaining replacements. E.g. "ab+a" with vars "ab" and
            // "a" becomes "###1###+###2###", then each placeholder becomes its caption.
            String tempVariable = String.format("###%s###", i);

            String varCaption = var;
            // When a node is found for the variable its display text becomes the caption;
            // otherwise the raw variable name is kept.
            TreeNode node = rootNode.getTreeNode(var, 5);
            if (node != null) {
                varCaption = node.getText();
            }
            tmpVariables.put(tempVariable, varCaption);
            expressionDesc = expressionDesc.replace(var, tempVariable);
            i++;
        }
        // The placeholders are distinct, so the unordered iteration of the HashMap does not change
        // the result.
        for (Map.Entry<String, String> tmpVariable : tmpVariables.entrySet()) {
            expressionDesc = expressionDesc.replace(tmpVariable.getKey(), tmpVariable.getValue());
        }
        return expressionDesc;
    }


    /**
     * 更新公式实体对象
     */
    private void updateFormulaObj(PbdCRFormula formulaObj) {
        String expression = (String) this.getModel().getValue(KEY_EXPRESSION);
        formulaObj.setExpression(expression);

        String desc = (String) this.getModel().getValue(KEY_FDESCRIPTION);
        // Only the default language's entry is overwritten; other locale entries come from the
        // original formula.
        formulaObj.getDescription().setItem(Lang.defaultLang().toString(), desc);

        String varPrehandleJson = (String) this.getModel().getValue(KEY_VAR_PREHANDLE + "_tag");
        // A blank tag field sets an empty prehandle object on the formula.
        PbdFormulaVarPrehandle varPrehandle = new PbdFormulaVarPrehandle();
        if (StringUtils.isNotBlank(varPrehandleJson)) {
            varPrehandle = JSON.parseObject(varPrehandleJson, PbdFormulaVarPrehandle.class);
        }
        formulaObj.setFormulaVarPrehandle(varPrehandle);
    }

    /**
     * 反序列化公式实体对象
     */
    private PbdCRFormula deserialize(String json) {
        PbdCRFormula formulaObj = null;
        // A blank input produces a new empty formula instead of parsing.
        if (StringUtils.isBlank(json)) {
            formulaObj = new PbdCRFormula();
        } else {
            formulaObj = SerializationUtils.fromJsonString(json, PbdCRFormula.class);
        }
        return formulaObj;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // The property name is compared ignoring case.
        if (e.getProperty().getName().equalsIgnoreCase(KEY_EXPRESSION)) {
            // 表达式改变，自动翻译
            String expression = (String) this.getModel().getValue(KEY_EXPRESSION);
            String tranExpr;
            try {
                // Translation errors are caught so an unfinished expression while typing shows an
                // error text in the translated field instead of failing.
                tranExpr = tranExpression(expression);
            } catch (FormulaException exp) {
                tranExpr = exp.getCause() != null ? exp.getCause().getMessage() : exp.getMessage();
            } catch (Exception exp) {
                tranExpr = ResManager.loadKDString("表达式语法解析错误，自动翻译失败。", "PbdFormulaEditPlugin_6", "scm-pbd-formplugin", new Object[0]);
            }

            this.getModel().setValue(KEY_FTRANEXPR, tranExpr);
        }
    }

    public void search(SearchEnterEvent evt) {
        Search search = (Search) evt.getSource();
        // Only the control keyed "searchfield" triggers filtering.
        if (StringUtils.equals("searchfield", search.getKey())) {
            String searchText = evt.getText();
            doSearch(searchText);
        }

    }

    private void doSearch(String searchText) {

        // The full tree is parsed again from the parameter on each search, so a new search starts
        // from all fields rather than the last filtered result; a blank search text restores the
        // whole tree.
        String json = (String) this.getView().getFormShowParameter().getCustomParam(TREENODES);
        if (StringUtils.isNotEmpty(json)) {
            TreeNode node = SerializationUtils.fromJsonString(json, TreeNode.class);
            TreeView tree = this.getView().getControl(TV_FIELDS);
            if (StringUtils.isNotBlank(searchText) && CollectionUtils.isNotEmpty(node.getChildren())) {
                node.setChildren(getContains(node.getChildren(), searchText));
            }
            // The filtered copy replaces the shown node; the custom parameter keeps the full tree.
            tree.updateNode(node);
        }
    }

    /**
     * 过滤查询
     */
    private List<TreeNode> getContains(List<TreeNode> childrens, String searchText) {
        // Filters depth-first and changes the list in place: each node's children are filtered
        // first, then the node is removed if it has no children left and its text does not contain
        // the search text. The match is case-sensitive, so "Qty" is dropped for "qty", and a
        // branch whose own text matches is kept even when all its children are removed.
        for (Iterator<TreeNode> iterator = childrens.iterator(); iterator.hasNext(); ) {
            TreeNode treeNode = iterator.next();
            if (CollectionUtils.isNotEmpty(treeNode.getChildren())) {
                treeNode.setChildren(getContains(treeNode.getChildren(), searchText));
            }
            if (CollectionUtils.isEmpty(treeNode.getChildren()) && !treeNode.getText().contains(searchText)) {
                iterator.remove();
            }
        }
        return childrens;
    }

}
