/*
 * Lets a user edit a list of post filters, each made of a left field, an operator and a right
 * field, in an entry grid, and hands them back to the calling form. When the form opens, both
 * field dropdowns get their options from a property tree of the entity named in the 'entityId'
 * show parameter. Any filters passed in as JSON in 'largeTextValue' are loaded into rows. On OK
 * the complete rows are returned both as JSON and as a readable description built from the same
 * tree, while Cancel just closes the dialog.
 */
package kd.scm.pbd.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.pbd.business.indicator.model.PbdPostFilter;
import kd.scm.pbd.business.indicator.util.PbdIndicatorUtil;

public class PbdPostFilterPlugin extends AbstractFormPlugin {

    private static final String LEFTFIELD = "leftfield";
    private static final String OPERATOR = "operator";
    private static final String RIGHTFIELD = "rightfield";

    private static final String ENTRYENTITY = "entryentity";

    /**
     * Entity key read from the show parameters. Both the dropdown setup and the description text
     * rebuild the property tree from it, so the captions in the description match the options
     * offered in the grid.
     */
    private String getFormId() {
        return (String) this.getView().getFormShowParameter().getCustomParams().get("entityId");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok", "btncancel"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // One flattened list feeds both field columns, so the left and right fields choose from
        // identical options.
        TreeNode propTree = PbdIndicatorUtil.buildDynamicPropTree(this.getFormId(), null);
        List<ComboItem> comboItems = PbdIndicatorUtil.flattenTreeToComboItems(propTree);

        ComboEdit leftFieldCombo = this.getControl(LEFTFIELD);
        leftFieldCombo.setComboItems(comboItems);
        ComboEdit rightFieldCombo = this.getControl(RIGHTFIELD);
        rightFieldCombo.setComboItems(comboItems);

        // A blank or missing parameter leaves the grid as the framework created it.
        String postFiltersJson = (String) this.getView().getFormShowParameter().getCustomParam("largeTextValue");
        if (StringUtils.isNotBlank(postFiltersJson)) {
            List<PbdPostFilter> postFilters = SerializationUtils.fromJsonStringToList(postFiltersJson,
                    PbdPostFilter.class);
            // Empty rows are cleared before the new rows are added, and the new rows are then
            // filled by position starting at index 0.
            this.getModel().clearNoDataRow();
            if (!postFilters.isEmpty()) {
                this.getModel().batchCreateNewEntryRow(ENTRYENTITY, postFilters.size());
                DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(ENTRYENTITY);
                int i = 0;
                for (PbdPostFilter postFilter : postFilters) {
                    dynamicObjectCollection.get(i).set(LEFTFIELD, postFilter.getLeftField());
                    dynamicObjectCollection.get(i).set(OPERATOR, postFilter.getOperator());
                    dynamicObjectCollection.get(i).set(RIGHTFIELD, postFilter.getRightField());
                    i++;
                }
            }
        }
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
        }
    }

    /**
     * Collects the grid rows into filters and hands JSON plus a description to the parent before
     * the view is closed.
     */
    private void closeAndReturnData() {
        List<PbdPostFilter> postFilters = new ArrayList<>();
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(ENTRYENTITY);
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            String leftField = dynamicObject.getString(LEFTFIELD);
            String operator = dynamicObject.getString(OPERATOR);
            String rightField = dynamicObject.getString(RIGHTFIELD);

            // A row is kept only when all three values are non-blank, so partly filled rows are
            // dropped without any message.
            if (StringUtils.isNotBlank(leftField) && StringUtils.isNotBlank(operator) && StringUtils.isNotBlank(rightField)) {
                postFilters.add(new PbdPostFilter(leftField, operator, rightField));
            }
        }

        Map<String, Object> returnData = new HashMap<>();
        // 'data_tag' carries the JSON list of filters and 'data_desc' the text for display.
        returnData.put("data_tag", SerializationUtils.toJsonString(postFilters));
        returnData.put("data_desc", this.tranPostFilters(postFilters));
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    /**
     * Builds one "left operator right" phrase per filter, using field captions and localized
     * operator names, and joins the phrases with semicolons, for example "A equals B;C contains
     * D".
     */
    private String tranPostFilters(List<PbdPostFilter> postFilters) {
        TreeNode propTree = PbdIndicatorUtil.buildDynamicPropTree(this.getFormId(), null);
        List<ComboItem> comboItems = PbdIndicatorUtil.flattenTreeToComboItems(propTree);
        // Maps each option value to its caption; a field key that is not in the tree falls back to
        // the key itself below.
        Map<String, String> fieldNameMap = new HashMap<>(comboItems.size());
        for (ComboItem item : comboItems) {
            fieldNameMap.put(item.getValue(), item.getCaption().getLocaleValue());
        }

        List<String> descs = new ArrayList<>(postFilters.size());
        for (PbdPostFilter postFilter : postFilters) {
            // ComboItem的Caption是LocaleString类型，按当前语言取值
            String leftName = fieldNameMap.getOrDefault(postFilter.getLeftField(), postFilter.getLeftField());
            String operatorName = getOperatorDisplayName(postFilter.getOperator());
            String rightName = fieldNameMap.getOrDefault(postFilter.getRightField(), postFilter.getRightField());

            descs.add(leftName + " " + operatorName + " " + rightName);
        }
        String result = StringUtils.join(descs.toArray(), ";");

        // 超过255个字符时截取前252个字符，并填充...
        if (result.length() > 255) {
            // Keeps the text at most 255 characters: a 300-character result becomes its first 252
            // characters plus three dots, exactly 255.
            result = result.substring(0, 252) + "...";
        }

        return result;
    }

    /**
     * 操作符名称的翻译
     * @param operator operator
     * @return 名称
     */
    private static String getOperatorDisplayName(String operator) {
        // Blank input is returned unchanged, and any operator outside the six known keys reaches
        // the default case and is shown by its raw key.
        if (StringUtils.isBlank(operator)) {
            return operator;
        }

        switch (operator) {
            case "equals":
                return ResManager.loadKDString("等于", "PbdPostFilterPlugin_0",
                        "scm-pbd-formplugin", new Object[0]);
            case "not_equals":
                return ResManager.loadKDString("不等于", "PbdPostFilterPlugin_1",
                        "scm-pbd-formplugin", new Object[0]);
            case "contains":
                return ResManager.loadKDString("包含", "PbdPostFilterPlugin_2",
                        "scm-pbd-formplugin", new Object[0]);
            case "not_contains":
                return ResManager.loadKDString("不包含", "PbdPostFilterPlugin_3",
                        "scm-pbd-formplugin", new Object[0]);
            case "starts_with":
                return ResManager.loadKDString("以...开头", "PbdPostFilterPlugin_4",
                        "scm-pbd-formplugin", new Object[0]);
            case "ends_with":
                return ResManager.loadKDString("以...结尾", "PbdPostFilterPlugin_5",
                        "scm-pbd-formplugin", new Object[0]);
            default:
                return operator;
        }
    }
}
