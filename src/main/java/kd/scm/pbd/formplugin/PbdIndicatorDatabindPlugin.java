/*
 * Runs a dialog that picks a list of indicators into the "entryentity" grid and hands the chosen
 * ids and names back to the opener. afterCreateNewData fills the grid from a JSON id array. It
 * also shows the multi-select toolbar when the card's matching data-bind config asks for it. The
 * indicator lookup listener applies the same config match and narrows the lookup by rows already
 * picked, by bound dimensions and by an optional check item. On "ok", beforeDoOperation writes the
 * comma-joined names into "desc"; afterDoOperation then returns the ids and that text once the
 * operation succeeded, and closes the view.
 */
package kd.scm.pbd.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scm.pbd.business.card.PbdCardUtil;
import kd.scm.pbd.business.card.model.PbdCardOptionItem;
import kd.scm.pbd.business.card.model.PbdCardOptionalTypeEnum;
import kd.scm.pbd.business.card.model.PbdOptionalConfig;
import kd.scm.pbd.business.indicator.model.PbdIndicatorDimEntry;
import kd.scm.pbd.business.indicator.util.PbdIndicatorUtil;
import kd.scm.pbd.business.monitor.builder.PbdMonitorModelBuilder;
import kd.scm.pbd.business.monitor.model.PbdCheckItem;

/**
 * 指标值绑定 附属表格展示  增加多选ap
 */
public class PbdIndicatorDatabindPlugin extends PbdDatabindPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The caller's current description is shown as-is until "ok" rebuilds it from the grid.
        getModel().setValue("desc",getView().getFormShowParameter().getCustomParam("desc"));
        // 初始化指标值
        String indicatorIdsJson = (String) getView().getFormShowParameter().getCustomParam("largeTextValue");
        // Only a value starting with "[" is parsed, so a blank or non-array value leaves the grid
        // untouched; for example "[101,102]" is read as a two-element list.
        if (StringUtils.isNotBlank(indicatorIdsJson) && indicatorIdsJson.startsWith("[")) {
            List<Object> indicatorIdList = SerializationUtils.fromJsonString(indicatorIdsJson, List.class);
            if (!ObjectUtils.isEmpty(indicatorIdList)) {
                // Existing rows are cleared first so the incoming list replaces the grid instead
                // of being appended to it.
                this.getModel().deleteEntryData("entryentity");
                TableValueSetter vs = new TableValueSetter(new String[0]);
                int i = 0;
                for (Object indicatorId : indicatorIdList) {
                    // The running index ties each id to its own new row, so "[101,102]" yields row
                    // 0 = 101 and row 1 = 102.
                    vs.set("indicator_id", indicatorId, i);
                    i++;
                }
                // The batch of rows is created between beginInit and endInit, that is, while the
                // model is in its init state.
                getModel().beginInit();
                ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow("entryentity", vs);
                getModel().endInit();
            }
        }
        // 根据是否多选启用工具栏 多选 + 窗
        List<PbdCardOptionItem> cardOptionItems = this.getCardOptionItems();
        String fieldKey = (String)this.getView().getFormShowParameter().getCustomParam("fieldKey");
        // Only a DATABIND item whose config opens pbd_indicator_databind and whose alias equals
        // the fieldKey sent by the opener counts, and the toolbar follows that config's
        // multi-select flag; with no match the toolbar visibility is left as it is.
        PbdCardUtil.visitCardOptionItemsForBindValue(cardOptionItems,cardOptionItem->{
            if(!PbdCardOptionalTypeEnum.DATABIND.getVal().equals(cardOptionItem.getOptionalType())){
                return;
            }
            PbdOptionalConfig dataBindOptionalConfig = cardOptionItem.getOptionalConfig();
            if(dataBindOptionalConfig==null||!"pbd_indicator_databind".equals(dataBindOptionalConfig.getFormId())){
                return;
            }
            if(StringUtils.equals(dataBindOptionalConfig.getOptionItemKeyAlias(),fieldKey)){
                this.getView().setVisible(dataBindOptionalConfig.isMultiSelect(),new String[]{"advcontoolbarap"});
            }
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit indicatorEdit = (BasedataEdit)this.getControl("indicator");
        // Runs each time the indicator lookup opens, so its filters reflect the grid rows and card
        // config at that moment.
        indicatorEdit.addBeforeF7SelectListener((evt)->{
            List<PbdCardOptionItem> cardOptionItems = this.getCardOptionItems();
            String fieldKey = (String)this.getView().getFormShowParameter().getCustomParam("fieldKey");
            PbdCardUtil.visitCardOptionItemsForBindValue(cardOptionItems,cardOptionItem->{
                if(!PbdCardOptionalTypeEnum.DATABIND.getVal().equals(cardOptionItem.getOptionalType())){
                    return;
                }
                PbdOptionalConfig dataBindOptionalConfig = cardOptionItem.getOptionalConfig();
                if(dataBindOptionalConfig==null||!"pbd_indicator_databind".equals(dataBindOptionalConfig.getFormId())){
                    return;
                }
                if(StringUtils.equals(dataBindOptionalConfig.getOptionItemKeyAlias(),fieldKey)){
                    boolean isMultiSelect = dataBindOptionalConfig.isMultiSelect();
                    getView().setVisible(isMultiSelect,new String[]{"advcontoolbarap"});
                    ((ListShowParameter)evt.getFormShowParameter()).setMultiSelect(isMultiSelect);
                }
            });
            DynamicObjectCollection indicatorCol = this.getModel().getEntryEntity("entryentity");
            Set<Long> subIndicatorIdSet = new HashSet(indicatorCol.size());
            Iterator<DynamicObject> entryIterator = indicatorCol.iterator();
            while(entryIterator.hasNext()) {
                DynamicObject subIndicatorEntryDyn = entryIterator.next();
                subIndicatorIdSet.add(subIndicatorEntryDyn.getLong("indicator_id"));
            }
            // Leaves out indicators already in the grid so none can be picked twice; with an empty
            // grid the set is empty.
            evt.addCustomQFilter(new QFilter("id", "not in", subIndicatorIdSet));
            Set<Long> dimIds = this.getDimIds();
            // 维度过滤
            if(!dimIds.isEmpty()){
                // Limits the lookup to indicators of the dimensions bound on the card; with no
                // bound dimension this filter is skipped.
                evt.addCustomQFilter(PbdIndicatorUtil.getIndicatorFilterByDimIds(dimIds));
            }
            // 监控方案配置的指标
            Object checkItemIdObj = this.getView().getFormShowParameter().getCustomParam("paramCheckItemId");
            // A missing id or an id of 0 means no monitoring check item applies, so the lookup
            // keeps only the filters above.
            if (checkItemIdObj == null || "0".equals(String.valueOf(checkItemIdObj))){
                return;
            }
            Long checkItemId = Long.valueOf(String.valueOf(checkItemIdObj));
            PbdCheckItem checkItem = PbdMonitorModelBuilder.getCheckItemById(checkItemId);
            // Further limits the lookup to the indicator ids configured on that check item, on top
            // of the earlier filters.
            evt.addCustomQFilter(new QFilter("id", "in", checkItem.getIndicatorIds()));
        });
    }

    /**
     * Collects dimension ids from the card's DATABIND items whose config opens pbd_dim_databind;
     * the set merges duplicates and stays empty when no such item exists.
     */
    private Set<Long> getDimIds(){
        List<PbdCardOptionItem> cardOptionItems = this.getCardOptionItems();
        Set<Long> dimIds = new HashSet<>(cardOptionItems.size());
        PbdCardUtil.visitCardOptionItemsForBindValue(cardOptionItems,cardOptionItem->{
            if(!PbdCardOptionalTypeEnum.DATABIND.getVal().equals(cardOptionItem.getOptionalType())){
                return;
            }
            PbdOptionalConfig dataBindOptionalConfig = cardOptionItem.getOptionalConfig();
            if(dataBindOptionalConfig==null||!"pbd_dim_databind".equals(dataBindOptionalConfig.getFormId())){
                return;
            }
            List<Object> bindValue;
            // The bind value may be blank, JSON text or an already parsed list; any other form is
            // treated as empty.
            if(StringUtils.isBlank(cardOptionItem.getBindValue())){
                bindValue = new ArrayList<>();
            }else if(cardOptionItem.getBindValue() instanceof String){
                bindValue = SerializationUtils.fromJsonString((String)cardOptionItem.getBindValue(),List.class);
            }else if(cardOptionItem.getBindValue() instanceof List){
                bindValue = (List<Object>)cardOptionItem.getBindValue();
            }else{
                bindValue = new ArrayList<>();
            }
            for(Object bindValueObj:bindValue){
                // Each element is turned into JSON and read back, so whatever its runtime form, it
                // maps onto PbdIndicatorDimEntry.
                PbdIndicatorDimEntry indicatorDimEntry = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(bindValueObj),PbdIndicatorDimEntry.class);
                dimIds.add(indicatorDimEntry.getDim().getId());
            }
        });
        return dimIds;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        // 点击确定的时候 把中文指标名称拼接到desc 中
        if("ok".equals(op.getOperateKey())){
            DynamicObjectCollection entryCol = this.getModel().getEntryEntity("entryentity");
            List<String> indicatorNames = new ArrayList<>(entryCol.size());
            for(DynamicObject entry:entryCol){
                DynamicObject indicatorDyn = entry.getDynamicObject("indicator");
                // Rows without an indicator add nothing, so rows A, empty, B give "A,B".
                if(indicatorDyn==null){
                    continue;
                }
                indicatorNames.add(indicatorDyn.getString("name"));
            }
            // Set before the operation runs so that afterDoOperation can read this text back for
            // the caller.
            this.getModel().setValue("desc",StringUtils.join(indicatorNames.toArray(),","));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 点击确定的时候
        if("ok".equals(afterDoOperationEventArgs.getOperateKey()) && afterDoOperationEventArgs.getOperationResult() != null
                && afterDoOperationEventArgs.getOperationResult().isSuccess()){
            // Reached only after a successful "ok". Ids are read in grid row order, matching the
            // order of the names in desc.
            DynamicObjectCollection entryCol = this.getModel().getEntryEntity("entryentity");
            List<Object> indicatorIds = new ArrayList<>(entryCol.size());
            for(DynamicObject entry:entryCol){
                indicatorIds.add(entry.getLong("indicator_id"));
            }
            Map<String, Object> returnData = new HashMap(2);
            // Ids go out as a JSON array such as "[101,102]", the same form that
            // afterCreateNewData parses from largeTextValue.
            returnData.put("data_tag", SerializationUtils.toJsonString(indicatorIds));
            returnData.put("data_desc", this.getModel().getValue("desc"));
            this.getView().returnDataToParent(returnData);
            this.getView().close();

        }
    }
}
