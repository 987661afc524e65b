/*
 * Drives the editor for one dimension entry. Depending on the "type" parameter, it edits grouped
 * filter rows, a time dimension or a plugin. initialize applies the optional "lock" mode and
 * registers "filterconditionjson" as a custom control. onGetControl then replaces that control
 * with a large-text editor that opens "pbd_largertextedit_fg", passing the bound form and its
 * related fields. afterCreateNewData restores the values from the JSON object passed by the caller
 * and, for plugin type, falls back to the plugin stored on the "pbd_dim" record. On "ok",
 * afterDoOperation packs all values into JSON, adds a description chosen by type, returns both to
 * the parent and closes.
 */
package kd.scm.pbd.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.RefEntityTypeCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.control.PbdLargeTextEdit;
import kd.scm.common.util.CommonMetadataUtil;
import kd.scm.pbd.business.indicator.builder.PbdIndicatorModelBuilder;
import kd.scm.pbd.business.indicator.model.PbdDimFilter;
import kd.scm.pbd.business.indicator.model.PbdDimTypeEnum;
import kd.scm.pbd.business.indicator.model.PbdIndicatorDimEntry;

public class PbdDimFiltersPlugin extends AbstractFormPlugin {

    private static final String BTN_OK = "btnok";
    /**
     * Filter-row column that shows the condition's name; the matching _TAG column holds the
     * condition JSON.
     */
    private static final String KEY_FILTERCONDITIONJSON = "filterconditionjson";
    private static final String KEY_FILTERCONDITIONJSON_TAG = "filterconditionjson_tag";

    @Override
    public void initialize() {
        // "lock" must be a Boolean when present, and a missing parameter means editable. When
        // locked, the content is read-only, OK is hidden and the cancel button is relabelled to
        // close.
        if(getView().getFormShowParameter().getCustomParam("lock") != null &&
                ((Boolean)getView().getFormShowParameter().getCustomParam("lock")).booleanValue()) {
            getView().setEnable(false,  "contentpanel");
            getView().setVisible(false, BTN_OK);
            IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
            proxy.setFieldProperty("btncancel", "text", ResManager.loadKDString("关闭", "PbdDimFiltersPlugin_0", "scm-pbd-formplugin"));
        }
        // Registering the key as a custom control is what makes onGetControl get called for
        // "filterconditionjson".
        getView().addCustomControls(new String[] { KEY_FILTERCONDITIONJSON });
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        if(KEY_FILTERCONDITIONJSON.equals(e.getKey())) {
            Map<String, Object> openFormParamMap = new HashMap<>();
            String formId = getFormId();
            // Without a "formId" parameter the default control is kept, so no condition editor can
            // be opened.
            if(StringUtils.isNotBlank(formId)) {
                openFormParamMap.put("filterGridFormId", formId);
                String field = getField();
                Set<String> fieldsWithoutKeyPrefix = getFieldWithoutKeyPrefix(field, formId);
                // The field list is sent as a JSON array of keys with their entry prefixes
                // removed, as computed by getFieldWithoutKeyPrefix.
                openFormParamMap.put("filterGridFields", SerializationUtils.toJsonString(fieldsWithoutKeyPrefix));
                openFormParamMap.put("caption",
                        ResManager.loadKDString("分组条件设置", "PbdDimFiltersPlugin_1", "scm-pbd-formplugin"));
                PbdLargeTextEdit pbdLargeTextEdit = new PbdLargeTextEdit(KEY_FILTERCONDITIONJSON, getView(), "pbd_largertextedit_fg", openFormParamMap);
                pbdLargeTextEdit.setEntryKey("entryentity");
                e.setControl(pbdLargeTextEdit);
            }
        }
    }

    /**
     * Collects the given field and its leaf sub-fields, stripping entry key prefixes.
     */
    private Set<String> getFieldWithoutKeyPrefix(String field, String formId) {
        // Collects the field and the leaf children of its tree node, then strips an entry key
        // prefix. For example, prefix "entryentity" turns "entryentity.qty" into "qty", with the
        // +1 skipping the separator. Keys without an entry's prefix are kept unchanged.
        Set<String> res = new HashSet<>(64);

        Set<String> relatedFieldSet = new HashSet<>(16);
        relatedFieldSet.add(field);
        TreeNode rootNode = PbdIndicatorModelBuilder.buildDynamicPropertyTreeNode(formId);
        visitNode(rootNode, field, relatedFieldSet);
        res.addAll(relatedFieldSet);
        // All entities of the form are scanned, but only entry types supply a prefix, so keys of
        // the main entity are never rewritten.
        RefEntityType mainType = RefEntityTypeCache.getRefEntityType(formId, true);
        for(Map.Entry<String, EntityType> entry : mainType.getAllEntities().entrySet()) {
            EntityType entityType = entry.getValue();
            String entryKeyPrefix = entityType instanceof EntryType ? entityType.getName() : "";
            if(StringUtils.isNotBlank(entryKeyPrefix)) {
                for(String fieldKey : relatedFieldSet) {
                    if(fieldKey.startsWith(entryKeyPrefix + ".")) {
                        res.remove(fieldKey);
                        res.add(fieldKey.substring(entryKeyPrefix.length()+1));
                    }
                }
            }
        }
        return res;
    }

    /**
     * Searches the property tree depth-first for nodes whose id equals field. For each match, it
     * adds only the match's direct children that have no children of their own, and it does not
     * search deeper below that match. Nodes that do not match are searched recursively. When
     * nothing matches, the set keeps only the field itself.
     */
    private static void visitNode(TreeNode treeNode, String field, Set<String> relatedFields) {
        List<TreeNode> children = treeNode.getChildren();
        if(!ObjectUtils.isEmpty(children)) {
            for(TreeNode node : children) {
                if(StringUtils.equals(node.getId(), field) && node.getChildren() != null) {
                    for (TreeNode child : node.getChildren())
                        if(ObjectUtils.isEmpty(child.getChildren()))
                            relatedFields.add(child.getId());
                } else {
                    visitNode(node, field, relatedFields);
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getModel().setValue("desc", getView().getFormShowParameter().getCustomParam("desc"));

        // The type from the opener is applied even when no saved value exists, so a new entry
        // still shows the right section.
        String type = (String) getView().getFormShowParameter().getCustomParam("type");
        getModel().setValue("type", type);

        String largeTextValue = (String) getView().getFormShowParameter().getCustomParam("largeTextValue");
        // Only a JSON object is restored here, unlike the array that PbdDimDatabindPlugin
        // receives. Any other text leaves the form with just desc and type.
        if(StringUtils.isNotBlank(largeTextValue) && largeTextValue.startsWith("{")) {
            PbdIndicatorModelBuilder indicatorModelBuilder = PbdIndicatorModelBuilder.create();
            PbdIndicatorDimEntry indicatorDimEntry = indicatorModelBuilder.parseIndicatorDimEntry(largeTextValue);
            if(indicatorDimEntry != null) {
                getModel().setValue("type", type);
                // The three type checks run one after another, each independently. The filter case
                // rebuilds the rows as value, display name and condition JSON.
                if(PbdDimTypeEnum.FILTER.getVal().equals(type)) {
                    getModel().deleteEntryData("entryentity");
                    TableValueSetter vs = new TableValueSetter();
                    int i = 0;
                    for (PbdDimFilter dimFilter : indicatorDimEntry.getDimFilters()) {
                        vs.set("value", dimFilter.getValue(), i);
                        vs.set(KEY_FILTERCONDITIONJSON, dimFilter.getName(), i);
                        vs.set(KEY_FILTERCONDITIONJSON_TAG, dimFilter.getFilterConditionJson(), i);
                        i++;
                    }
                    getModel().beginInit();
                    ((AbstractFormDataModel)getModel()).batchCreateNewEntryRow("entryentity", vs);
                    getModel().endInit();
                } if(PbdDimTypeEnum.TIMEDIM.getVal().equals(type)) {
                    getModel().setValue("timedim", indicatorDimEntry.getTimeDim());
                } if(PbdDimTypeEnum.PLUGIN.getVal().equals(type)) {
                    getModel().setValue("plugin", indicatorDimEntry.getPlugin());
                }
            }
        }
        // fall back to the plugin configured on the dimension itself
        if(PbdDimTypeEnum.PLUGIN.getVal().equals(type) && StringUtils.isBlank(getModel().getValue("plugin"))) {
            // dimId is parsed through its string form with Long.parseLong, so a non-numeric value
            // throws NumberFormatException.
            Object dimId = getView().getFormShowParameter().getCustomParam("dimId");
            if(dimId != null) {
                // Only the "plugin" field of the dimension is queried. If no record matches, the
                // plugin stays blank.
                DynamicObject dimDyn = QueryServiceHelper.queryOne("pbd_dim", "plugin",
                        new QFilter("id", "=", Long.parseLong(String.valueOf(dimId))).toArray());
                if(dimDyn != null)
                    getModel().setValue("plugin", dimDyn.getString("plugin"));
            }
        }
    }

    /**
     * Set by PbdDimDatabindPlugin only when both the mapping entity number and the mapping field
     * are non-blank, so it may be null.
     */
    private String getFormId() {
        return (String) getView().getFormShowParameter().getCustomParam("formId");
    }

    private String getField() {
        return (String) getView().getFormShowParameter().getCustomParam("field");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if("ok".equals(afterDoOperationEventArgs.getOperateKey())) {
            DynamicObjectCollection entryCol = getModel().getEntryEntity("entryentity");
            Map<String, Object> dataMap = new HashMap<>(16);

            // Filter rows are packed for every type, so "dimFilters" is always present in the
            // returned JSON, possibly as an empty list.
            List<PbdDimFilter> dimFilters = new ArrayList<>(entryCol.size());
            String formId = getFormId();

            StringBuilder descBuilder = new StringBuilder();
            for (DynamicObject entry : entryCol) {
                PbdDimFilter dimFilter = new PbdDimFilter();
                dimFilter.setFormId(formId);
                dimFilter.setValue(entry.getString("value"));
                dimFilter.setName(entry.getString(KEY_FILTERCONDITIONJSON));
                dimFilter.setFilterConditionJson(entry.getString(KEY_FILTERCONDITIONJSON_TAG));
                // Every name is followed by ";", so rows "A" and "B" give "A;B;". The builder
                // object itself is what goes into data_desc for filter type.
                descBuilder.append(dimFilter.getName()).append(";");
                dimFilters.add(dimFilter);
            }
            dataMap.put("dimFilters", dimFilters);
            dataMap.put("plugin", getModel().getValue("plugin"));
            dataMap.put("timeDim", getModel().getValue("timedim"));

            Map<String, Object> returnData = new HashMap<>();
            returnData.put("data_tag", JSON.toJSONString(dataMap));
            String type = (String) getModel().getValue("type");
            if(PbdDimTypeEnum.FILTER.getVal().equals(type))
                returnData.put("data_desc", descBuilder);
            // For a time dimension, the description is the localized caption of the "timedim"
            // combo item on "pbd_dimfilters" whose value matches the stored one. If none matches,
            // no data_desc is returned.
            if(PbdDimTypeEnum.TIMEDIM.getVal().equals(type)) {
                List<ComboItem> timeDimComboProp = CommonMetadataUtil.getComboProp("pbd_dimfilters", "timedim");
                for(final ComboItem comboItem: timeDimComboProp) {
                    if(StringUtils.equals(comboItem.getValue(), (String)getModel().getValue("timedim")))
                        returnData.put("data_desc", comboItem.getCaption().getLocaleValue());
                }
            }
            // For plugin type, the plugin value itself serves as the description. A type matching
            // none of the three cases returns data_tag without data_desc.
            if(PbdDimTypeEnum.PLUGIN.getVal().equals(type))
                returnData.put("data_desc", getModel().getValue("plugin"));
            getView().returnDataToParent(returnData);
            getView().close();
        }
    }

}
