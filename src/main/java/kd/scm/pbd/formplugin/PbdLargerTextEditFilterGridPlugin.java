/*
 * Edits a filter condition against the entity named by the filterGridFormId parameter and returns
 * it as JSON plus a readable description. beforeBindData limits the filter grid's columns to that
 * entity's fields, optionally narrowed by filterGridFields. afterBindData then loads any existing
 * condition from largeTextValue, so column setup always comes before the value. On a successful
 * "ok", afterDoOperation checks the row count against filterrowsize, builds the description
 * through FilterBuilder and returns both to the opener. A true "lock" parameter turns the dialog
 * into a read-only view.
 */
package kd.scm.pbd.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.treebuilder.FilterFieldBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;

/**
 * 过滤条件编辑插件，返回过滤条件及其描述
 */
public class PbdLargerTextEditFilterGridPlugin extends AbstractFormPlugin {

    /**
     * Key of the confirm button, which is hidden when the dialog is locked.
     */
    private static final String BTN_OK = "btnok";

    // 设置关联的动态表单id
    public static final String FILTER_GRID_FORM_ID = "filterGridFormId";
    // 过滤条件中允许出现的字段
    public static final String FILTER_GRID_FIELDS = "filterGridFields";

    @Override
    public void initialize() {
        // 锁定时只读：禁用内容面板并隐藏确定按钮
        if (this.getView().getFormShowParameter().getCustomParam("lock") != null
                && (Boolean) this.getView().getFormShowParameter().getCustomParam("lock")) {
            // In locked mode the content panel is disabled, the confirm button is hidden and the
            // cancel button is relabelled as close, so the dialog can only be viewed and
            // dismissed.
            this.getView().setEnable(Boolean.valueOf(false), new String[] { "contentpanel" });
            this.getView().setVisible(false, new String[] { BTN_OK });
            final IClientViewProxy proxy = this.getView().getService(
                    IClientViewProxy.class);
            proxy.setFieldProperty("btncancel", "text",
                    ResManager.loadKDString("关闭", "PbdLargerTextEditFilterGridPlugin_0", "scm-pbd-formplugin", new Object[0]));
        }
    }

    private List<String> getFilterGridFields() {
        Object filterGridFieldsJson = this.getView().getFormShowParameter().getCustomParam(
                FILTER_GRID_FIELDS);
        // Expects a JSON array of field names; a missing or empty value gives an empty list, which
        // initFilterGrid reads as no restriction.
        if (!ObjectUtils.isEmpty(filterGridFieldsJson)) {
            return SerializationUtils.fromJsonString(String
                    .valueOf(filterGridFieldsJson), List.class);
        }
        return new ArrayList<String>();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Columns must exist before data binding so that the condition loaded in afterBindData can
        // be shown against them.
        this.initFilterGrid();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.bindFilterGrid();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A true hideDesc hides the description field; the field is still filled from the desc
        // parameter below.
        if (this.getView().getFormShowParameter().getCustomParam("hideDesc") != null
                && (Boolean) this.getView().getFormShowParameter().getCustomParam("hideDesc")) {
            this.getView().setVisible(false, new String[] { "desc" });
        }
        this.getModel().setValue("desc", this.getView().getFormShowParameter().getCustomParam("desc"));
    }

    /**
     * 赋值
     */
    private void bindFilterGrid() {
        FilterGrid filterGrid = (FilterGrid) this.getControl("filtergridap");
        String largeTextValue = (String) this.getView().getFormShowParameter().getCustomParam(
                "largeTextValue");
        // A blank value leaves the grid empty for a new condition; otherwise the text must
        // deserialize into a FilterCondition.
        if (StringUtils.isNotBlank(largeTextValue)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(
                    largeTextValue, FilterCondition.class);
            filterGrid.SetValue(filterCondition);
        }
    }

    /**
     * 过滤条件控件初始化
     */
    private void initFilterGrid() {
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtergridap");
        MainEntityType mainType = getSrcMainType(this.getEntityNumber());
        // Without an entity number the grid gets neither an entity nor columns.
        if (mainType == null) {
            return;
        }

        FilterFieldBuildOption option = new FilterFieldBuildOption();
        option.setCompatibleProductMode(true);
        List<Map<String, Object>> cols = FormTreeBuilder.buildFilterColumns(mainType, option);
        List<String> filterGridFields = getFilterGridFields();
        // A non-empty list keeps only the matching columns; for example ["a","b"] keeps just the
        // columns whose fieldName is a or b.
        if (!filterGridFields.isEmpty()) {
            // 移除不需要的字段
            cols.removeIf(fieldInfo -> !filterGridFields.contains((String) fieldInfo.get("fieldName")));
        }
        filterGrid.setEntityNumber(this.getEntityNumber());
        filterGrid.setFilterColumns(cols);
    }

    private String getEntityNumber() {
        // 获取参数中的表单id
        return (String) this.getView().getFormShowParameter().getCustomParam(FILTER_GRID_FORM_ID);
    }

    /**
     * 获取动态表单的MainType，表单id为空时返回null
     */
    private MainEntityType getSrcMainType(String entityNumber) {
        if (StringUtils.isBlank(entityNumber)) {
            return null;
        }

        return EntityMetadataCache.getDataEntityType(entityNumber);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if ("ok".equals(afterDoOperationEventArgs.getOperateKey())
                && afterDoOperationEventArgs.getOperationResult() != null
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {

            FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtergridap");
            FilterCondition filterCondition = filterGrid.getFilterGridState()
                    .getFilterCondition();
            Object filterRowSize = this.getView().getFormShowParameter().getCustomParam("filterrowsize");
            // With filterrowsize 3 and four rows, an error is shown and the return keeps the
            // dialog open with nothing sent back; with the parameter absent, any number of rows is
            // accepted.
            if (null != filterRowSize){
                int rowsize = Integer.parseInt(String.valueOf(filterRowSize));
                if (filterCondition.getFilterRow().size() > rowsize) {
                    String msg = ResManager.loadKDString("仅支持录入{0}行触发条件。",
                            "PbdLargerTextEditFilterGridPlugin_2", "scm-pbd-formplugin", new Object[]{rowsize});
                    this.getView().showErrorNotification(msg);
                    return;
                }
            }

            Map<String, Object> returnData = new HashMap<String, Object>(2);
            // The whole condition is serialized, and bindFilterGrid can read it back when it is
            // passed in again as largeTextValue.
            returnData.put("data_tag", SerializationUtils.toJsonString(filterCondition));

            // 将过滤条件转换为描述文本
            String desc = tranFilterCondition(filterCondition);

            returnData.put("data_desc", desc);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    /**
     * 将过滤条件转换为描述文本
     *
     * @param filterCondition
     *            过滤条件
     * @return 转换后的表达式
     */
    protected String tranFilterCondition(FilterCondition filterCondition) {
        String tranExpr = "";
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(this.getEntityNumber());
        // A null or row-less condition returns "" without building any script.
        if (filterCondition == null || filterCondition.getFilterRow().isEmpty()) {
            return tranExpr;
        }
        FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
        String[] scripts = filterBuilder.buildFilterScript();
        List<String> descs = new ArrayList<>();

        // The second element of the built script array is used as the readable text; when it is
        // blank, no part is added.
        if (StringUtils.isNotBlank(scripts[1])) {
            String desc = fixBetweenValueDesc(scripts[1], filterCondition);
            descs.add(desc);
        }

        if (StringUtils.isNotBlank(tranExpr)) {
            descs.add(tranExpr);
        }

        // 拼接
        tranExpr = StringUtils.join(descs.toArray(), ResManager.loadKDString(" 且 ", "PbdLargerTextEditFilterGridPlugin_1", "scm-pbd-formplugin", new Object[0]));
        // Parts are joined with the localized " 且 " separator; with a single part, the result is
        // that part alone.
        return tranExpr;
    }

    /**
     * For rows with exactly two non-blank values, a description that shows only the first gets the
     * range, e.g. 10 and 20 turn "10" into "10 ~ 20". Every occurrence of the first value that
     * stands alone in the text is changed, not one inside a larger value such as "100".
     */
    private String fixBetweenValueDesc(String desc, FilterCondition filterCondition) {
        for (SimpleFilterRow row : filterCondition.getFilterRow()) {
            List<FilterValue> values = row.getValue();
            if (values == null || values.size() != 2) {
                continue;
            }
            String value1 = String.valueOf(values.get(0).getValue()).trim();
            String value2 = String.valueOf(values.get(1).getValue()).trim();
            if (!StringUtils.isNotBlank(value1) || !StringUtils.isNotBlank(value2)) {
                continue;
            }

            // The lookarounds reject neighbours that are word characters or dots, so "10" matches
            // in "x = 10" but not in "100" or "10.5"; Pattern.quote keeps regex characters inside
            // the value literal.
            Matcher value1Matcher = Pattern.compile("(?<![\\w.])" + Pattern.quote(value1) + "(?![\\w.])").matcher(desc);
            // Skipped when the second value already appears anywhere in the text, e.g. "x 10 and
            // 20" stays unchanged; quoteReplacement keeps any $ or \ in the values literal.
            if (value1Matcher.find() && !desc.contains(value2)) {
                desc = value1Matcher.replaceAll(Matcher.quoteReplacement(value1 + " ~ " + value2));
                continue;
            }
        }
        return desc;
    }

}
