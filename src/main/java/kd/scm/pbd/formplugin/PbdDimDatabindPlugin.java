/*
 * Drives the dialog that binds indicator dimensions to a card field. On open it fills the
 * "dimentry" grid from a JSON list passed by the caller. Each row stores a readable description in
 * "dimfilters" and the element's full JSON in "dimfilters_tag". Clicking a row's "dimfilters" cell
 * opens the "pbd_dimfilters" editor with the mapping entity and field of that row's dimension. The
 * "indicatordim" picker is narrowed to dimensions not yet in the grid and, when indicator ids are
 * known, to dimensions valid for those indicators. On "ok", beforeDoOperation joins the dimension
 * names into "desc", and a successful afterDoOperation returns the rebuilt entries and "desc" to
 * the parent and closes the dialog.
 */
package kd.scm.pbd.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.scm.common.control.PbdLargeTextEdit;
import kd.scm.pbd.business.card.PbdCardUtil;
import kd.scm.pbd.business.card.model.PbdCardOptionItem;
import kd.scm.pbd.business.card.model.PbdCardOptionalTypeEnum;
import kd.scm.pbd.business.card.model.PbdOptionalConfig;
import kd.scm.pbd.business.indicator.builder.PbdIndicatorModelBuilder;
import kd.scm.pbd.business.indicator.model.PbdIndicatorDimEntry;
import kd.scm.pbd.business.indicator.util.PbdIndicatorUtil;
import kd.scm.pbd.business.monitor.builder.PbdMonitorModelBuilder;
import kd.scm.pbd.business.monitor.model.PbdCheckItem;

/**
 * @Description 指标维度数据绑定插件
 */

public class PbdDimDatabindPlugin extends PbdDatabindPlugin implements BeforeF7SelectListener {
    /**
     * Grid column that shows the filter description; onGetControl also swaps in a custom editor
     * for this key.
     */
    private static final String KEY_DIMFILTERS = "dimfilters";

    @Override
    public void afterCreateNewData(EventObject e) {
        // The caller passes "desc" and "largeTextValue". The latter is a JSON array in which each
        // element is one dimension entry, for example two elements produce rows 0 and 1.
        super.afterCreateNewData(e);
        getModel().setValue("desc", getView().getFormShowParameter().getCustomParam("desc"));

        String indicatorDimEntryColJson = (String) getView().getFormShowParameter().getCustomParam("largeTextValue");
        if (StringUtils.isNotBlank(indicatorDimEntryColJson)) {
            List<Map<String, Object>> indicatorDimEntryList = (List<Map<String, Object>>) SerializationUtils
                .fromJsonString(indicatorDimEntryColJson, List.class);
            if (!ObjectUtils.isEmpty(indicatorDimEntryList)) {
                // Existing rows are cleared first so the grid holds only the entries from the
                // passed list.
                getModel().deleteEntryData("dimentry");
                TableValueSetter vs = new TableValueSetter();
                int i = 0;
                PbdIndicatorModelBuilder indicatorModelBuilder = PbdIndicatorModelBuilder.create();
                for(Object indicatorDimEntryObj : indicatorDimEntryList) {
                    // Each element is turned back into JSON so the builder can parse it, and so
                    // the same text can be stored in the tag column.
                    String indicatorDimEntryJson = SerializationUtils.toJsonString(indicatorDimEntryObj);
                    PbdIndicatorDimEntry indicatorDimEntry = indicatorModelBuilder.parseIndicatorDimEntry(indicatorDimEntryJson);
                    vs.set("indicatordim_id", indicatorDimEntry.getDim().getId(), i);
                    vs.set("timedim", indicatorDimEntry.getTimeDim(), i);
                    vs.set(KEY_DIMFILTERS, indicatorDimEntry.getDimFiltersDesc(), i);
                    vs.set("dimfilters_tag", indicatorDimEntryJson, i);
                    i++;
                }
                // The batch insert is wrapped in beginInit/endInit so the loaded rows count as
                // initial data rather than as user edits.
                getModel().beginInit();
                ((AbstractFormDataModel)getModel()).batchCreateNewEntryRow("dimentry", vs);
                getModel().endInit();
            }
        }

        // The toolbar is shown only when a databind option item configured for "pbd_dim_databind"
        // with an alias equal to the "fieldKey" parameter allows multi-select. If several items
        // match, the last one visited decides.
        List<PbdCardOptionItem> cardOptionItems = getCardOptionItems();
        String fieldKey = (String) getView().getFormShowParameter().getCustomParam("fieldKey");
        PbdCardUtil.visitCardOptionItemsForBindValue(cardOptionItems, cardOptionItem->{
            if(PbdCardOptionalTypeEnum.DATABIND.getVal().equals(cardOptionItem.getOptionalType())) {
                PbdOptionalConfig dataBindOptionalConfig = cardOptionItem.getOptionalConfig();
                if(dataBindOptionalConfig != null && "pbd_dim_databind".equals(dataBindOptionalConfig.getFormId())
                        && StringUtils.equals(dataBindOptionalConfig.getOptionItemKeyAlias(), fieldKey)) {
                    getView().setVisible(dataBindOptionalConfig.isMultiSelect(), "advcontoolbarap");
                }
            }
        });
    }

    @Override
    public void registerListener(EventObject e) {
        // The listener has to be added here, otherwise beforeF7Select never runs for the
        // "indicatordim" picker.
        super.registerListener(e);
        BasedataEdit indicatorDimEdit = (BasedataEdit)getControl("indicatordim");
        indicatorDimEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Collects indicator ids from databind option items configured for "pbd_indicator_databind"
     * that have a non-empty bind value. The bind value is either a JSON array string or a list,
     * and each element is converted through its string form, so "[101,\"102\"]" yields {101, 102}.
     * The returned set can be changed, and beforeF7Select adds check-item ids to it.
     */
    private Set<Long> getIndicatorIds() {
        List<PbdCardOptionItem> cardOptionItems = getCardOptionItems();
        Set<Long> indicatorIds = new HashSet<>(cardOptionItems.size());
        PbdCardUtil.visitCardOptionItemsForBindValue(cardOptionItems, cardOptionItem->{
            if(PbdCardOptionalTypeEnum.DATABIND.getVal().equals(cardOptionItem.getOptionalType())) {
                PbdOptionalConfig dataBindOptionalConfig = cardOptionItem.getOptionalConfig();
                if(dataBindOptionalConfig != null && "pbd_indicator_databind".equals(dataBindOptionalConfig.getFormId())
                        && !ObjectUtils.isEmpty(cardOptionItem.getBindValue())) {
                    List<Object> bindValue;
                    if(cardOptionItem.getBindValue() instanceof String)
                        bindValue = (List<Object>) SerializationUtils.fromJsonString((String) cardOptionItem.getBindValue(), List.class);
                    else
                        bindValue = (List<Object>)cardOptionItem.getBindValue();
                    for(Object bindValueObj: bindValue)
                        indicatorIds.add(Long.valueOf(String.valueOf(bindValueObj)));
                }
            }
        });
        return indicatorIds;
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        if (KEY_DIMFILTERS.equals(e.getKey())) {
            EntryGrid dimEntryGrid = (EntryGrid)getControl("dimentry");
            int[] selectedRows = dimEntryGrid.getEntryState().getSelectedRows();
            // Only the first selected row is used. Without a selected row, or when that row has no
            // dimension, the default control stays in place.
            if (selectedRows != null && selectedRows.length > 0) {
                int selectedRow = selectedRows[0];
                String bizObjNumber = "";
                String mappingField = "";
                DynamicObject indicatorDimDyn = (DynamicObject)getModel().getValue("indicatordim", selectedRow);
                if (indicatorDimDyn != null) {
                    DynamicObjectCollection dimEntryCol = indicatorDimDyn.getDynamicObjectCollection("entryentity");
                    // When several rows of the dimension have a mapping entity, the last such row
                    // supplies both the entity number and the mapping field.
                    for (DynamicObject dimEntry : dimEntryCol) {
                        DynamicObject mappingEntityDyn = dimEntry.getDynamicObject("mappingentity");
                        if (mappingEntityDyn != null) {
                            bizObjNumber = mappingEntityDyn.getString("number");
                            mappingField = dimEntry.getString("mappingfield");
                        }
                    }
                    Map<String, Object> openFormParamMap = new HashMap<>();
                    // "formId" and "field" are passed only as a pair, when both are non-blank.
                    // "type" is always passed, and PbdDimFiltersPlugin reads it to decide which
                    // part of the entry it edits.
                    if (StringUtils.isNotBlank(bizObjNumber) && StringUtils.isNotBlank(mappingField)) {
                        openFormParamMap.put("formId", bizObjNumber);
                        openFormParamMap.put("field", mappingField);
                    }
                    openFormParamMap.put("type", indicatorDimDyn.getString("type"));
                    PbdLargeTextEdit pbdLargeTextEdit = new PbdLargeTextEdit(KEY_DIMFILTERS, getView(), "pbd_dimfilters", openFormParamMap);
                    pbdLargeTextEdit.setEntryKey("dimentry");
                    e.setControl(pbdLargeTextEdit);
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate)args.getSource();
        // This runs before the operation, so afterDoOperation reads the refreshed "desc". Rows
        // without a dimension are skipped, so rows for "Region", an empty row and "Supplier" give
        // "Region,Supplier".
        if ("ok".equals(source.getOperateKey())) {
            DynamicObjectCollection entryCol = getModel().getEntryEntity("dimentry");
            List<String> indicatorNames = new ArrayList<>(entryCol.size());
            for (DynamicObject entry : entryCol) {
                DynamicObject indicatorDyn = entry.getDynamicObject("indicatordim");
                if (indicatorDyn != null)
                    indicatorNames.add(indicatorDyn.getString("name"));
            }
            getModel().setValue("desc", StringUtils.join(indicatorNames.toArray(), ","));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        // Data is returned only when the "ok" operation reports success. A null or failed result
        // leaves the dialog open.
        if ("ok".equals(afterDoOperationEventArgs.getOperateKey()))
            if (afterDoOperationEventArgs.getOperationResult() != null && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                DynamicObjectCollection entryCol = getModel().getEntryEntity("dimentry");
                // The entries are rebuilt from the current grid rows, so they reflect any edits
                // made since the dialog opened.
                List<PbdIndicatorDimEntry> indicatorDimEntries = PbdIndicatorModelBuilder.create().buildIndicatorDimEntryListByDimEntry(entryCol);
                Map<String, Object> returnData = new HashMap<>();
                returnData.put("data_tag", SerializationUtils.toJsonString(indicatorDimEntries));
                returnData.put("data_desc", getModel().getValue("desc"));
                getView().returnDataToParent(returnData);
                getView().close();
            }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if("indicatordim".equals(evt.getProperty().getName())) {
            // exclude dimensions already chosen in the entry
            DynamicObjectCollection dimEntryCol = getModel().getEntryEntity("dimentry");
            Set<Long> dimIdSet = new HashSet<>(dimEntryCol.size());
            for(DynamicObject dimEntry : dimEntryCol) {
                dimIdSet.add(dimEntry.getLong("indicatordim_id"));
            }
            evt.addCustomQFilter(new QFilter("id", "not in", dimIdSet));

            // restrict to dimensions valid for the bound indicators and the check item's indicators
            Set<Long> indicatorIds = getIndicatorIds();
            Object checkItemIdObj = getView().getFormShowParameter().getCustomParam("paramCheckItemId");
            // The parameter may arrive as a number or a string, so it is compared through its
            // string form. Null or "0" means no check item is involved.
            if(checkItemIdObj != null && !"0".equals(String.valueOf(checkItemIdObj))) {
                Long checkItemId = Long.valueOf(String.valueOf(checkItemIdObj));
                PbdCheckItem checkItem = PbdMonitorModelBuilder.getCheckItemById(checkItemId);
                indicatorIds.addAll(checkItem.getIndicatorIds());
            }
            // When no indicator ids are known, only the "not in" filter above applies and every
            // other dimension stays selectable.
            if(!ObjectUtils.isEmpty(indicatorIds)) {
                Set<Long> validDimIdSet = PbdIndicatorUtil.getValidDimIdSetByIndicatorIds(new ArrayList<>(indicatorIds));
                evt.addCustomQFilter(new QFilter("id", "in", validDimIdSet));
            }
        }
    }
}
