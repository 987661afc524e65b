/*
 * Edits a card template whose option items form a tree in "entryentity", each row holding a key, a
 * type, a default value and an array flag. Importing a sample JSON object through
 * "pbd_import_struct" rebuilds that tree recursively, keeps the raw text in "exampletpl_tag" and
 * renders it as an example chart in "flex_showexample". Clicking a row's "optionalconfig" cell
 * opens a modal config form picked by the row's optional type; its return is written back to the
 * focused row as JSON, and changing the type clears it. Showing the example always runs through
 * the "show_example" client callback, then that operation, then afterDoOperation.
 */
package kd.scm.pbd.formplugin.edit;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.util.CollectionUtils;

/**
 * 看板模版；
 */
public class PbdCardTplEdit extends AbstractBasePlugIn {
    /**
     * Action id telling closedCallBack that the import dialog closed.
     */
    private static final String CB_IMPORT_CARD_TPL = "cb_import_card_tpl";
    private static final String ENTRYENTITY = "entryentity";
    private static final String ISARRAY = "isarray";
    private static final String OPTIONITEMTYPE = "optionitemtype";

    /**
     * Action id telling closedCallBack that an option config dialog closed.
     */
    public static final String CB_OPTIONALCONFIG = "cb_optionalconfig";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Needed so click receives clicks on the "optionalconfig" cell.
        this.addClickListeners("optionalconfig");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Renders the saved example once the client is ready, by way of clientCallBack.
        getView().addClientCallBack("show_example");
    }

    private void showExampleChart() {
        // A blank sample shows nothing; the card's number is used as the form id of the chart.
        String option = (String) this.getModel().getValue("exampletpl_tag");
        if (StringUtils.isNotBlank(option)) {
            FormShowParameter fsp = new FormShowParameter();
            DynamicObject cardDyn = this.getModel().getDataEntity().getDynamicObject("card");
            if (cardDyn != null) {
                fsp.setFormId(cardDyn.getString("number"));
                fsp.getOpenStyle().setShowType(ShowType.InContainer);
                fsp.getOpenStyle().setTargetKey("flex_showexample");
                StyleCss styleCss = new StyleCss();
                styleCss.setWidth("100%");
                styleCss.setHeight("100%");
                fsp.getOpenStyle().setInlineStyleCss(styleCss);
                fsp.setCustomParam("cardOption", JSONObject.parseObject(option));
                this.getView().showForm(fsp);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 当可选类型变化时，需要将配置界面清空；
        if ("optionaltype".equals(e.getProperty().getName())) {
            // Only the changed row is cleared, since its config was made for the old type.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            this.getModel().setValue("optionalconfig", "", rowIndex);
        }
    }

    @Override
    public void click(EventObject evt) {
        // 单元格点击事件，根据可选项类型弹出对应的配置界面；
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof TextEdit) {
            TextEdit textEdit = (TextEdit) source;
            if ("optionalconfig".equals(textEdit.getFieldKey())) {
                TreeEntryGrid treeEntryGrid = getControl(ENTRYENTITY);
                // The clicked row is taken as the grid's focused row.
                int rowIndex = treeEntryGrid.getEntryState().getFocusRow();
                String optionalType = (String) getModel().getValue("optionaltype", rowIndex);

                FormShowParameter fsp = new FormShowParameter();
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                fsp.setCloseCallBack(new CloseCallBack(this, CB_OPTIONALCONFIG));

                // Type "2" opens the data-bind form and "3" the simple form; any other value
                // leaves the form id blank, so the tip below is shown and nothing opens.
                if (StringUtils.equals(optionalType, "2")) {
                    // 数据绑定栏位；
                    fsp.setFormId("pbd_databind_optional");
                } else if (StringUtils.equals(optionalType, "3")) {
                    fsp.setFormId("pbd_simple_optional");
                }
                if (StringUtils.isBlank(fsp.getFormId())) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择可选项类型。", "PbdCardTplEdit_1", "scm-pbd-formplugin", new Object[0]));
                    return;
                }
                // The row's current config is passed in so the dialog can edit it.
                fsp.setCustomParam("OptionalConfig", getModel().getValue("optionalconfig", rowIndex));
                // 获取默认的可选栏位alias；
                fsp.setCustomParam("defaultOptionItemkeyalias", getDefaultOptionItemkeyalias(rowIndex));
                getView().showForm(fsp);
            }
        }
    }

    /**
     * 获取默认的可选栏位alias；
     */
    private String getDefaultOptionItemkeyalias(int rowIndex) {
        // Returns the parent key and the row key joined by "_" in lower case when a row whose id
        // equals this row's pid exists, e.g. parent "Legend" and child "Show" give "legend_show";
        // a top row gives just its own key.
        DynamicObject entryDyn = getModel().getEntryRowEntity(ENTRYENTITY, rowIndex);
        long pid = entryDyn.getLong("pid");
        DynamicObjectCollection entryCol = getModel().getEntryEntity(ENTRYENTITY);
        for (DynamicObject entry : entryCol) {
            if (entry.getLong("id") == pid) {
                return StringUtils.lowerCase(entry.getString("optionitemkey") + "_" + entryDyn.getString("optionitemkey"));
            }
        }
        return StringUtils.lowerCase(entryDyn.getString("optionitemkey"));
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        if ("show_example".equals(e.getName())) {
            // Routes through the operation so afterDoOperation does the showing.
            getView().invokeOperation("show_example");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 如果是导入按钮，弹出导入界面；
        if ("importtpl".equals(afterDoOperationEventArgs.getOperateKey())) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("pbd_import_struct");
            showParameter.setCloseCallBack(new CloseCallBack(this, CB_IMPORT_CARD_TPL));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(showParameter);
        }
        if ("show_example".equals(afterDoOperationEventArgs.getOperateKey())) {
            this.showExampleChart();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // 如果是导入界面回传，则解析回传内容；
        Object returnData = closedCallBackEvent.getReturnData();
        // Both a non-empty return and a matching action id are needed.
        if (!ObjectUtils.isEmpty(returnData) && CB_IMPORT_CARD_TPL.equals(closedCallBackEvent.getActionId())) {
            String returnDataStr = returnData.toString();
            returnDataStr = returnDataStr.trim();
            // Text that is not a JSON object gives an empty map, so the import only clears the
            // rows.
            Object res = parseJson2Map(returnDataStr);
            getModel().beginInit();
            // Existing rows are deleted first, so an import replaces the whole tree.
            getModel().deleteEntryData(ENTRYENTITY);
            autoCreateEntry(res, 0, false);
            getModel().endInit();
            TreeEntryGrid treeEntryGrid = getView().getControl("entryentity");
            treeEntryGrid.setCollapse(false);
            getModel().setValue("exampletpl", ResManager.loadKDString("示例内容", "PbdCardTplEdit_0", "scm-pbd-formplugin", new Object[0]));
            // The raw text is kept so the example can be shown again on later loads.
            getModel().setValue("exampletpl_tag", returnDataStr);
            getView().addClientCallBack("show_example");
            getView().updateView();
        }
        if (!ObjectUtils.isEmpty(returnData) && CB_OPTIONALCONFIG.equals(closedCallBackEvent.getActionId())) {
            TreeEntryGrid treeEntryGrid = getView().getControl("entryentity");
            // 将返回的可选项配置赋给界面；
            getModel().setValue("optionalconfig", JSONObject.toJSONString(returnData), treeEntryGrid.getEntryState().getFocusRow());
        }
    }

    /**
     * 自动建立界面分录；
     */
    private void autoCreateEntry(Object res, int rowIndex, boolean isInsert) {
        if (res == null) {
            // A JSON null leaves the row with only its key set.
            return;
        }
        if (res instanceof List) {
            getModel().setValue(ISARRAY, Boolean.valueOf(true), rowIndex);
            List list = (List) res;
            if (!CollectionUtils.isEmpty(list)) {
                autoCreateEntry(list.get(0), rowIndex, Boolean.TRUE);
            }
            // For a list of scalars the whole list, as JSON, replaces the first element's default.
            if (Arrays.asList(new String[]{"boolean", "decimal", "string"}).contains(getModel().getValue(OPTIONITEMTYPE, rowIndex))) {
                getModel().setValue("defaultvalue", JSONObject.toJSONString(res), rowIndex);
            }
        } else if (res instanceof Map) {
            Map<String, Object> map = (Map) res;
            int index = 0;
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (isInsert) {
                    // Each key gets its own child row under the parent row index.
                    index = getModel().insertEntryRow(ENTRYENTITY, rowIndex);
                } else {
                    index = getModel().createNewEntryRow(ENTRYENTITY);
                }
                getModel().setValue("optionitemkey", key, index);
                autoCreateEntry(value, index, Boolean.TRUE);
            }
            // The row is marked STRUCT only if at least one child row was made under it; an empty
            // object, or the top level whose rows are not children of row 0, leaves it unmarked.
            if (isInsert && !map.isEmpty()) {
                getModel().setValue(OPTIONITEMTYPE, "STRUCT", rowIndex);
            }
        } else if (res instanceof Boolean) {
            getModel().setValue(OPTIONITEMTYPE, "boolean", rowIndex);
            getModel().setValue("defaultvalue", res, rowIndex);
        } else if (res instanceof BigDecimal) {
            getModel().setValue(OPTIONITEMTYPE, "decimal", rowIndex);
            getModel().setValue("defaultvalue", res, rowIndex);
        } else {
            getModel().setValue(OPTIONITEMTYPE, "string", rowIndex);
            getModel().setValue("defaultvalue", res, rowIndex);
        }
    }

    /**
     * json字符串转标准Map
     * <p>
     * 使用JSONObject中的Feature.OrderedField保持Json中字段的顺序。
     *
     * @param result json字符串
     * @return java.util.Map<java.lang.String, java.lang.Object>
     */
    private static Map<String, Object> parseJson2Map(String result) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Only text wrapped in braces is parsed; anything else returns the empty map.
        if (result.startsWith("{") && result.endsWith("}")) {
            return JSONObject.parseObject(result, Feature.OrderedField);
        }
        return map;
    }
}
