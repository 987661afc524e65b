/*
 * Edits an aggregation definition tied to an index entity. The field and sub-aggregation pickers
 * only list records of the chosen index entity. Clicking the filters or params text field opens a
 * modal setup form, and the data it returns is stored back as JSON text. A toolbar item opens an
 * import form whose returned JSON object is expanded recursively into the output tree entry, one
 * row per key, with a field type derived from each value. Each modal is matched to its result by
 * the close-callback action id, so click, itemClick and closedCallBack must use the same keys.
 */
package kd.scm.pbd.formplugin.edit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PbdEsAggregationEdit extends AbstractBasePlugIn {
    private static final String OUTPUTENTRY = "outputentry";
    private static final String OUTPUTSFIELDTYPE = "fieldtype";
    private static final String ISARRAY = "isarray";
    private static final String CC_PARAMS = "cc_params";
    private static final String PARAMS = "params";
    private static final String IMPORTSTRUTS = "importstruts";
    private static final String INDEXENTITY = "indexentity";
    private static final String FILTERS = "filters";
    private static final String CC_FILTERS = "cc_filters";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar item clicks on this bar reach itemClick, where the import action is picked out
        // by operation key.
        this.addItemClickListeners("advcontoolbar");

        BasedataEdit fieldEdit = this.getControl("field");
        // 获取索引实体值
        Object indexEntityDyn = this.getModel().getValue(PbdEsAggregationEdit.INDEXENTITY);
        // 注册前事件
        fieldEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            if (indexEntityDyn != null) {
                // Restricts the picker to records whose indexentity matches the primary key of the
                // chosen index entity.
                QFilter filter = new QFilter("indexentity.id", "=", ((DynamicObject) indexEntityDyn).getPkValue());
                beforeF7SelectEvent.addCustomQFilter(filter);
            } else {
                throw new KDBizException(ResManager.loadKDString("请先填写索引实体。","PbdEsAggregationEdit_0",
                        "scm-pbd-formplugin",new Object[0]));
            }
        });

        MulBasedataEdit mulBasedataEdit = this.getControl("subaggs");
        // The multi-select sub-aggregation picker gets the same index-entity restriction and the
        // same error.
        mulBasedataEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            if (indexEntityDyn != null) {
                QFilter filter = new QFilter("indexentity.id", "=", ((DynamicObject) indexEntityDyn).getPkValue());
                beforeF7SelectEvent.addCustomQFilter(filter);
            } else {
                throw new KDBizException(ResManager.loadKDString("请先填写索引实体。","PbdEsAggregationEdit_0",
                        "scm-pbd-formplugin",new Object[0]));
            }
        });

        // 过滤设置添加点击事件
        TextEdit filtersTextEdit = this.getControl(PbdEsAggregationEdit.FILTERS);
        // Listeners are added only when the layout has the control. The click then arrives in
        // click(), which tells the two fields apart by key.
        if (filtersTextEdit != null) {
            filtersTextEdit.addClickListener(this);
        }
        TextEdit paramsTextEdit = this.getControl(PbdEsAggregationEdit.PARAMS);
        if (paramsTextEdit != null) {
            paramsTextEdit.addClickListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // 过滤设置
        if ((evt.getSource()) instanceof TextEdit && PbdEsAggregationEdit.FILTERS.equals(((TextEdit) evt.getSource()).getKey())) {
            // 获取索引实体值
            Object indexEntityDyn = this.getModel().getValue(PbdEsAggregationEdit.INDEXENTITY);
            // Unlike the picker lambdas, this branch reads the index entity at click time.
            if (indexEntityDyn == null) {
                throw new KDBizException(ResManager.loadKDString("请先填写索引实体。","PbdEsAggregationEdit_0",
                        "scm-pbd-formplugin",new Object[0]));
            }
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("pbd_escheck");
            // Looks up the configuration of the chosen index entity. When none exists, no form
            // opens and the click has no visible effect.
            DynamicObject esConfigDyn = BusinessDataServiceHelper.loadSingleFromCache("pbd_esconfig", new QFilter[]{new QFilter("indexentity.id", "=", ((DynamicObject) indexEntityDyn).getPkValue())});
            if (esConfigDyn != null) {
                fsp.setCustomParam("esConfigId", esConfigDyn.getPkValue());
                // The CC_FILTERS action id makes closedCallBack store the result in the filters
                // field.
                fsp.setCloseCallBack(new CloseCallBack(this, PbdEsAggregationEdit.CC_FILTERS));
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(fsp);
            }
        }
        // This check runs after the filters branch and independently of it, keyed on the source
        // control's key.
        if (PbdEsAggregationEdit.PARAMS.equals(((TextEdit) evt.getSource()).getKey())) {
            // 只有按范围聚合的才展示参数设置
            DynamicObject esaggTypeDyn = (DynamicObject) this.getModel().getValue("esaggtype");
            // Parameter setup applies only when the aggregation type's number is "range". For any
            // other type, or no type, the click does nothing.
            if (esaggTypeDyn == null || !"range".equals(esaggTypeDyn.getString("number"))) {
                return;
            }

            FormShowParameter fsp = new FormShowParameter();
            // Passes the current params text so the setup form can start from the saved values.
            fsp.setCustomParam(PbdEsAggregationEdit.PARAMS, this.getModel().getValue(PbdEsAggregationEdit.PARAMS));
            fsp.setFormId("pbd_params_setup_rangeagg");
            fsp.setCloseCallBack(new CloseCallBack(this, PbdEsAggregationEdit.CC_PARAMS));
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(fsp);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operationKey = evt.getOperationKey();
        if (PbdEsAggregationEdit.IMPORTSTRUTS.equals(operationKey)) {
            // The operation key doubles as the callback action id, which closedCallBack compares
            // with IMPORTSTRUTS.
            this.showImportStructForm(operationKey);
        }
    }

    private void showImportStructForm(String callback) {
        final FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pbd_import_struct");
        showParameter.setCloseCallBack(new CloseCallBack(this, callback));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        final Object returnData = closedCallBackEvent.getReturnData();
        // Null or empty return data skips all three branches, so cancelling a modal leaves the
        // form unchanged.
        if (!ObjectUtils.isEmpty(returnData) && PbdEsAggregationEdit.IMPORTSTRUTS.equals(closedCallBackEvent.getActionId())) {
            String returnDataStr = returnData.toString();
            returnDataStr = returnDataStr.trim();
            // Text that is not a JSON object yields an empty map. The entry is then cleared and no
            // rows are created.
            Object res = PbdEsAggregationEdit.parseJson2Map(returnDataStr);
            // 开启批量加载模式
            this.getModel().beginInit();
            // Existing rows are removed first, so an import replaces the structure instead of
            // adding to it. Deletion and row creation both happen between beginInit and endInit,
            // and the view is refreshed explicitly afterwards.
            this.getModel().deleteEntryData(PbdEsAggregationEdit.OUTPUTENTRY);
            // res => map
            this.autoCreateEntry(res, 0, false);
            this.getModel().endInit();

            final TreeEntryGrid treeEntryGrid = this.getView().getControl(PbdEsAggregationEdit.OUTPUTENTRY);
            // Expands the tree so nested rows created by the import are visible at once.
            treeEntryGrid.setCollapse(false);
            this.getView().updateView();
        }
        if (!ObjectUtils.isEmpty(returnData) && PbdEsAggregationEdit.CC_FILTERS.equals(closedCallBackEvent.getActionId())) {
            // The whole returned object is serialized, so the field holds JSON text rather than a
            // display string.
            this.getModel().setValue(PbdEsAggregationEdit.FILTERS, JSON.toJSONString(returnData));
        }
        if (!ObjectUtils.isEmpty(returnData) && PbdEsAggregationEdit.CC_PARAMS.equals(closedCallBackEvent.getActionId())) {
            this.getModel().setValue(PbdEsAggregationEdit.PARAMS, JSON.toJSONString(returnData));
        }
    }

    /**
     * Creates one row per map entry, in the map's iteration order, and sets its fieldkey.
     * resolveValue then sets the type and recurses for nested values. Nested keys are placed with
     * insertEntryRow at the parent row's index instead of being appended. Example:
     * {"a":1,"b":{"c":true}} gives a row a of type string, a row b of type STRUCT, and a row c of
     * type boolean inserted at b's index. Null and scalar values create no rows.
     */
    private void autoCreateEntry(Object res, int rowIndex, boolean isInsert) {
        if (Objects.isNull(res)) {
            return;
        }
        if (res instanceof String || res instanceof Number || res instanceof Boolean) {
            return;
        }
        if (res instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) res;
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                int index;
                if (isInsert) {
                    index = this.getModel().insertEntryRow(PbdEsAggregationEdit.OUTPUTENTRY, rowIndex);
                } else {
                    // 获取新创建的行索引
                    index = this.getModel().createNewEntryRow(PbdEsAggregationEdit.OUTPUTENTRY);
                }
                this.getModel().setValue("fieldkey", key, index);
                this.resolveValue(value, index);
            }
        } else {
            // Anything that is not null, a scalar or a Map is treated as a List. Only its first
            // element is used as the element structure, and an empty list adds no rows.
            List list = (List) res;
            if (!CollectionUtils.isEmpty(list)) {
                // resolveValue passes isInsert false for lists, but the first element is always
                // processed in insert mode here.
                this.autoCreateEntry(list.get(0), rowIndex, Boolean.TRUE);
            }
        }
    }

    /**
     * Arrays become STRUCT with isarray set and objects become STRUCT. Boolean maps to boolean and
     * Double or BigDecimal (the parser's form of a decimal) to decimal. Every other value,
     * including integers, strings and null, is recorded as string.
     */
    private void resolveValue(Object value, int index) {
        if (value instanceof List) {
            // 如果是list
            this.getModel().setValue(PbdEsAggregationEdit.ISARRAY, Boolean.valueOf(true), index);
            this.getModel().setValue(PbdEsAggregationEdit.OUTPUTSFIELDTYPE, "STRUCT", index);
            this.autoCreateEntry(value, index, Boolean.FALSE);
        } else if (value instanceof Map) {
            // 如果是map
            this.getModel().setValue(PbdEsAggregationEdit.OUTPUTSFIELDTYPE, "STRUCT", index);
            // Keys of a nested object are inserted at this row's index.
            this.autoCreateEntry(value, index, Boolean.TRUE);
        } else if (value instanceof Boolean) {
            this.getModel().setValue(PbdEsAggregationEdit.OUTPUTSFIELDTYPE, "boolean", index);
        } else if (value instanceof Double || value instanceof BigDecimal) {
            this.getModel().setValue(PbdEsAggregationEdit.OUTPUTSFIELDTYPE, "decimal", index);
        } else {
            this.getModel().setValue(PbdEsAggregationEdit.OUTPUTSFIELDTYPE, "string", index);
        }
    }

    private static Map<String, Object> parseJson2Map(String result) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Only text wrapped in braces is parsed, so a top-level JSON array gives an empty map.
        // OrderedField keeps keys in source order, so rows follow the imported text.
        if (result.startsWith("{") && result.endsWith("}")) {
            return JSONObject.parseObject(result, Feature.OrderedField);
        }
        return map;
    }
}
