/*
 * Edits the pre-processing formulas attached to formula variables in a dialog. Each entry row
 * pairs a variable with a formula, which is shown as text in "handleformula" and kept as CRFormula
 * JSON in "handleformula_tag". afterCreateNewData loads these rows from custom param
 * "param_var_prehandle". onGetControl serves "handleformula" as a PbdLargeTextEdit that opens
 * "pbd_formula" with the selected row's formula and a tree of the entry's variables, and writes
 * the result back in its close callback. On OK the rows are rebuilt into a PbdFormulaVarPrehandle
 * and returned with a one-line-per-variable description.
 */
package kd.scm.pbd.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.common.control.PbdLargeTextEdit;
import kd.scm.pbd.business.formula.model.PbdFormulaVarPrehandle;
import kd.scm.pbd.business.formula.model.PbdFormulaVarPrehandleItem;

/**
 * @description:表达式设计器-变量预处理plugin
 */

public class PbdFormulaVarPrehandlePlugin extends AbstractFormPlugin {

    private static final String ENTRYENTITY = "entryentity";

    @Override
    public void initialize() {
        super.initialize();
        // Declaring "handleformula" as a custom control is what lets onGetControl below substitute
        // the PbdLargeTextEdit.
        this.getView().addCustomControls(new String[]{"handleformula"});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok", "btncancel"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        String varPrehandleJson = (String) this.getView().getFormShowParameter().getCustomParam("param_var_prehandle");
        PbdFormulaVarPrehandle formulaVarPrehandle = new PbdFormulaVarPrehandle();
        // A blank param keeps a new, empty object, so only its default desc is applied and the
        // entry is left as created.
        if (StringUtils.isNotBlank(varPrehandleJson)) {
            formulaVarPrehandle = JSON.parseObject(varPrehandleJson, PbdFormulaVarPrehandle.class);
        }
        this.getModel().setValue("desc", formulaVarPrehandle.getDesc());

        List<PbdFormulaVarPrehandleItem> varPrehandleItems = formulaVarPrehandle.getVarPrehandleItems();
        // Existing rows are deleted only when there are items to load; otherwise the default rows
        // stay.
        if (!ObjectUtils.isEmpty(varPrehandleItems)) {
            this.getModel().deleteEntryData(ENTRYENTITY);
            TableValueSetter vs = new TableValueSetter();

            int index = 0;
            for (PbdFormulaVarPrehandleItem item : varPrehandleItems) {
                // TableValueSetter gathers the values by row index, and one batchCreateNewEntryRow
                // call then creates a row for each index.
                vs.set("variable", item.getVariable(), index);
                vs.set("handleformula", item.getDesc(), index);
                // fastjson writes a null formula as the text "null"; createHandleFormulaControl
                // turns that text back into a blank before it opens the editor.
                vs.set("handleformula_tag", JSON.toJSONString(item.getHandleFormula()), index);
                index++;
            }
            ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(ENTRYENTITY, vs);
        }
    }


    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        if ("handleformula".equals(e.getKey())) {
            e.setControl(this.createHandleFormulaControl());
        }
    }

    /**
     * 创建处理表达式控件
     */
    private PbdLargeTextEdit createHandleFormulaControl() {
        Map<String, Object> openFormParamMap = new HashMap<>();
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        // The control is still returned when no row is selected, but then it has no entry key or
        // open parameters.
        int[] selectRows = entryGrid.getSelectRows();

        PbdLargeTextEdit largeTextEdit = new PbdLargeTextEdit("handleformula", this.getView(), "pbd_formula", openFormParamMap);
        if (selectRows != null && selectRows.length > 0) {
            largeTextEdit.setEntryKey(ENTRYENTITY);

            // 传参
            openFormParamMap.put("caption", ResManager.loadKDString("处理表达式", "PbdFormulaVarPrehandlePlugin_0", "scm-pbd-formplugin", new Object[0]));

            // Only the first selected row's formula is passed to the editor.
            String handleformulaTag = (String) this.getModel().getValue("handleformula_tag", selectRows[0]);
            if (StringUtils.equals("null", handleformulaTag)) {
                handleformulaTag = "";
            }
            openFormParamMap.put("formula", handleformulaTag);
            // The variable tree lets the formula editor offer the variables entered in this
            // dialog.
            openFormParamMap.put("treenodes", SerializationUtils.toJsonString(this.createTreeNodeByVariable()));
            openFormParamMap.put("openstatus", this.getView().getFormShowParameter().getStatus());
            openFormParamMap.put("type", 1);

            // 设置返回事件
            largeTextEdit.setCloseCallBack(closedCallBackEvent -> {
                String formulaJson = (String) closedCallBackEvent.getReturnData();
                if (StringUtils.isNotBlank(formulaJson)) {
                    CRFormula crFormula = SerializationUtils.fromJsonString(formulaJson, CRFormula.class);
                    String localeExprDesc = crFormula.getLocaleExprTran().getLocaleValue();

                    if (StringUtils.isBlank(largeTextEdit.getEntryKey())) {
                        this.getModel().setValue(largeTextEdit.getFieldKey(), localeExprDesc);
                        this.getModel().setValue(largeTextEdit.getTagFieldKey(), formulaJson);
                    } else {
                        // The row is taken from the entry's current row index when the editor
                        // closes, not from the selection captured when the control was created.
                        int index = this.getModel().getEntryCurrentRowIndex(largeTextEdit.getEntryKey());
                        this.getModel().setValue(largeTextEdit.getFieldKey(), localeExprDesc, index);
                        this.getModel().setValue(largeTextEdit.getTagFieldKey(), formulaJson);
                    }
                }
            });

        }
        return largeTextEdit;
    }


    private TreeNode createTreeNodeByVariable() {
        // 组建树结构
        DynamicObjectCollection entryCol = this.getModel().getEntryEntity(ENTRYENTITY);
        // The root has id "1" and no parent; each non-blank variable becomes a child whose id and
        // text are both the variable name.
        TreeNode rootNode = new TreeNode("", "1", ResManager.loadKDString("处理表达式", "PbdFormulaVarPrehandlePlugin_0", "scm-pbd-formplugin", new Object[0]));
        rootNode.setIsOpened(true);

        for (DynamicObject entry : entryCol) {
            String variable = entry.getString("variable");
            if (StringUtils.isNotBlank(variable)) {
                // 组装结构
                TreeNode childNode = new TreeNode(rootNode.getId(), variable, variable);
                rootNode.addChild(childNode);
            }
        }
        return rootNode;
    }


    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case "btnok":
                this.closeAndReturnData();
                break;
            case "btncancel":
                this.getView().close();
                break;
            default:
                break;
        }
    }


    /**
     * 返回值给父页面
     */
    private void closeAndReturnData() {
        // Every row becomes an item, even one with a blank variable, and items keep the row order.
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(ENTRYENTITY);

        PbdFormulaVarPrehandle formulaVarPrehandle = new PbdFormulaVarPrehandle();
        StringBuilder descBuilder = new StringBuilder();
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            PbdFormulaVarPrehandleItem varPrehandleItem = new PbdFormulaVarPrehandleItem();
            varPrehandleItem.setDesc(dynamicObject.getString("handleformula"));


            // The tag JSON is parsed back with fastjson, which reverses the serialization done in
            // afterCreateNewData.
            varPrehandleItem.setHandleFormula(JSON.parseObject(dynamicObject.getString("handleformula_tag"), CRFormula.class));
            varPrehandleItem.setVariable(dynamicObject.getString("variable"));
            formulaVarPrehandle.getVarPrehandleItems().add(varPrehandleItem);

            // Example: variable "x" with desc "x*2" adds "x->x*2" and a line separator. The joined
            // text becomes both the object's desc and data_desc.
            descBuilder.append(varPrehandleItem.getVariable()).append("->").append(varPrehandleItem.getDesc()).append(System.lineSeparator());
        }
        formulaVarPrehandle.setDesc(descBuilder.toString());

        Map<String, Object> returnData = new HashMap<String, Object>();
        returnData.put("data_tag", SerializationUtils.toJsonString(formulaVarPrehandle));
        returnData.put("data_desc", formulaVarPrehandle.getDesc());
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

}
