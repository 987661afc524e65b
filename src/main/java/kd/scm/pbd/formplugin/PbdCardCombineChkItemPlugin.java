/*
 * Lets the user pick one framework card component and an ordered list of shown card components for
 * the check item whose id arrives as the custom parameter checkItemId, then previews and returns
 * the choice. Start values come from the custom parameters cardcomp_framework and cardcomp_show.
 * Every F7 picker is narrowed to that check item. Picking indicators appends rows of matching
 * enabled components. Each preview deletes the flex panels it created last time, using keys kept
 * in the page cache, before building new ones. On "ok" the framework id and a JSON array of shown
 * ids go back to the parent.
 */
package kd.scm.pbd.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pbd.business.card.builder.PbdCardModelBuilder;
import kd.scm.pbd.business.card.model.PbdCardComp;

/**
 * 核价项选择卡片组件插件
 */
public class PbdCardCombineChkItemPlugin extends AbstractFormPlugin implements AfterF7SelectListener, BeforeQuickAddNewListener {

    /**
     * Rebuilds the form from the custom parameters. cardcomp_show is a JSON array of ids, for
     * example ["21","22"], which becomes rows 0 and 1. All components are loaded in one cache
     * call, and each row's indicator is copied from its loaded component. A row whose id is not
     * found keeps an empty indicator. Preview runs even when cardcomp_show is blank.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String cardCompFramework = (String) getView().getFormShowParameter().getCustomParam("cardcomp_framework");
        String cardCompShow = (String) getView().getFormShowParameter().getCustomParam("cardcomp_show");
        getModel().setValue("cardcomp_framework", cardCompFramework);
        if (StringUtils.isNotBlank(cardCompShow)) {
            JSONArray ja = JSONArray.parseArray(cardCompShow);
            TableValueSetter vs = new TableValueSetter();
            List<Long> cardCompShowIds = getCardCompShowIds();
            for (Object o : ja) {
                // Going through String.valueOf lets the array hold numbers or numeric strings. Any
                // non-numeric entry throws NumberFormatException.
                cardCompShowIds.add(Long.valueOf(String.valueOf(o)));
            }
            Map<Object, DynamicObject> id2cardcompMap = BusinessDataServiceHelper.loadFromCache(cardCompShowIds.toArray(), "pbd_cardcomp");
            // The row index follows the order of cardCompShowIds, so the rows keep the order of
            // the passed array.
            int i = 0;
            for (Long cardCompShowId : cardCompShowIds) {
                vs.set("cardcomp_show", cardCompShowId, i);
                DynamicObject cardCompDyn = id2cardcompMap.get(cardCompShowId);
                if (cardCompDyn != null) {
                    vs.set("indicator", cardCompDyn.getLong("indicator_id"), i);
                }
                i++;
            }
            ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow("entryentity", vs);
        }
        preview();
    }

    /**
     * Adds one filter for each of three F7 fields. The framework and shown-component pickers only
     * list components whose checkitem is the current check item. The indicator picker only lists
     * indicators found in that check item's entryentity. If the check item cannot be loaded, the
     * indicator picker gets no filter.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit cardcompFrameworkCtrl = this.getControl("cardcomp_framework");
        cardcompFrameworkCtrl.addBeforeF7SelectListener(args -> {
            args.getCustomQFilters().add(new QFilter("checkitem.id", "=", getCheckItemIdFromParam()));
        });

        BasedataEdit cardcompShowCtrl = this.getControl("cardcomp_show");
        cardcompShowCtrl.addBeforeF7SelectListener(args -> {
            // The ids are read each time the picker opens. This way components already placed in
            // rows are hidden, and the same component cannot be picked twice through F7.
            List<Long> excludeCardCompIds = getCardCompShowIds();
            QFilter filter = new QFilter("checkitem.id", "=", getCheckItemIdFromParam())
                    .and(new QFilter("id", "not in", excludeCardCompIds));
            args.getCustomQFilters().add(filter);
        });
        cardcompShowCtrl.addBeforeQuickAddNewListener(this);

        BasedataEdit indicatorCtrl = this.getControl("indicator");
        indicatorCtrl.addBeforeF7SelectListener(args -> {
            DynamicObject checkItemDyn = BusinessDataServiceHelper.loadSingleFromCache(
                    this.getView().getFormShowParameter().getCustomParam("checkItemId"), "pbd_check_item");
            if (checkItemDyn != null) {
                DynamicObjectCollection checkItemEntryCol = checkItemDyn.getDynamicObjectCollection("entryentity");
                List<Object> indicatorIds = new ArrayList<>(checkItemEntryCol.size());
                for (DynamicObject checkItemEntryDyn : checkItemEntryCol) {
                    indicatorIds.add(checkItemEntryDyn.get("indicator_id"));
                }
                QFilter filter = new QFilter("id", "in", indicatorIds);
                args.getCustomQFilters().add(filter);
            }
        });
        indicatorCtrl.addAfterF7SelectListener(this);
    }

    /**
     * Returns the raw custom parameter without conversion. The F7 filters and the quick-add form
     * all share this one value.
     */
    private Object getCheckItemIdFromParam() {
        return this.getView().getFormShowParameter().getCustomParam("checkItemId");
    }

    /**
     * Builds a new list on each call from the current rows, in row order. Callers may change it
     * without touching the model.
     */
    private List<Long> getCardCompShowIds() {
        DynamicObjectCollection entryCol = this.getModel().getEntryEntity("entryentity");
        List<Long> cardCompShowIds = new ArrayList<>(entryCol.size());
        for (DynamicObject entryDyn : entryCol) {
            cardCompShowIds.add(entryDyn.getLong("cardcomp_show_id"));
        }
        return cardCompShowIds;
    }

    /**
     * For "ok", data is returned and the dialog closes only when a framework is chosen. Without
     * one, nothing happens and the dialog stays open. Shown ids are sent as strings in row order.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if ("ok".equals(afterDoOperationEventArgs.getOperateKey())) {
            Map<String, Object> dataMap = new HashMap<>(16);
            DynamicObject cardCompFrameworkDyn = (DynamicObject) getModel().getValue("cardcomp_framework");
            if (cardCompFrameworkDyn != null) {
                dataMap.put("cardcomp_framework", cardCompFrameworkDyn.getString("id"));
                DynamicObjectCollection cardCompShowDynCol = getModel().getEntryEntity("entryentity");
                List<String> cardCompShowDynIds = new ArrayList<>(cardCompShowDynCol.size());
                for (DynamicObject cardCompShowDyn : cardCompShowDynCol) {
                    cardCompShowDynIds.add(cardCompShowDyn.getString("cardcomp_show_id"));
                }
                dataMap.put("cardcomp_show", JSONArray.toJSONString(cardCompShowDynIds));

                this.getView().returnDataToParent(dataMap);
                this.getView().close();
            }
        }
        if ("preview".equals(afterDoOperationEventArgs.getOperateKey())) {
            preview();
        }
    }

    /**
     * Clears the panels from the last preview, then builds one new flex panel in splitpanelap1.
     * The panel shows the framework component's card form and receives the shown components as
     * JSON. For example, framework 10 with rows 21 and 22 gives the panel key "flex_10" and
     * related components [21, 22]. If the framework does not resolve, no panel is added and the
     * cache gets an empty key list.
     */
    private void preview() {
        Container splitPanelap1 = this.getControl("splitpanelap1");
        String cacheCheckItemFlexKeys =  this.getPageCache().get("cache_check_item_flex_keys");
        if (StringUtils.isNotBlank(cacheCheckItemFlexKeys)) {
            // Without this delete, each preview would stack another panel under the old ones.
            splitPanelap1.deleteControls(cacheCheckItemFlexKeys.split(","));
        }
        Long cardcompFrameworkId = (Long) this.getModel().getValue("cardcomp_framework_id");
        List<Long> cardCompShowIds = getCardCompShowIds();

        List<Long> cardCompIds = new ArrayList<>(cardCompShowIds.size() + 1);
        // The framework id goes at index 0 so a single builder call fetches the framework and
        // every shown component together.
        cardCompIds.add(cardcompFrameworkId);
        cardCompIds.addAll(cardCompShowIds);
        List<PbdCardComp> cardComps = PbdCardModelBuilder.getCardCompsForPreview(cardCompIds);
        Map<Long, PbdCardComp> cardCompId2CompMap = new HashMap<>(cardComps.size() << 1);
        for (PbdCardComp cardComp : cardComps) {
            cardCompId2CompMap.put(cardComp.getCardCompId(), cardComp);
        }

        PbdCardComp cardCompFramework = cardCompId2CompMap.get(cardcompFrameworkId);
        // remove(int) drops index 0, the framework id, and leaves only the shown ids in row order.
        // Ids the builder did not return are skipped below.
        cardCompIds.remove(0);
        List<PbdCardComp> relatedCardComps = new ArrayList<>(cardCompIds.size());
        for (Long relatedCompId : cardCompIds) {
            PbdCardComp relatedCardComp = cardCompId2CompMap.get(relatedCompId);
            if (relatedCardComp != null) {
                relatedCardComps.add(relatedCardComp);
            }
        }

        List<String> checkItemFlexKeys = new ArrayList<>(cardComps.size());
        List<Map<String, Object>> items = new ArrayList<>(cardComps.size());
        if (cardCompFramework != null) {
            FlexPanelAp flexPanelAp = new FlexPanelAp();
            String targetKey = "flex_" + cardCompFramework.getCardCompId();
            flexPanelAp.setId(targetKey);
            flexPanelAp.setKey(targetKey);
            checkItemFlexKeys.add(targetKey);
            flexPanelAp.setShrink(0);
            flexPanelAp.setGrow(0);
            flexPanelAp.setBackColor("white");
            flexPanelAp.setRadius("8px 8px 0 0");
            items.add(flexPanelAp.createControl());

            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId(cardCompFramework.getCardFormId()); //指定要打开的单据标识
            fsp.getOpenStyle().setShowType(ShowType.InContainer);
            fsp.getOpenStyle().setTargetKey(targetKey);
            fsp.setCustomParam("isLast", false);
            fsp.setCustomParam("cardComp", JSON.toJSONString(cardCompFramework));
            fsp.setCustomParam("cacheRelatedCardComps", JSON.toJSONString(relatedCardComps));
            getView().showForm(fsp);
        }
        // The keys are saved so the next preview can delete exactly the panels added here.
        this.getView().getPageCache().put("cache_check_item_flex_keys", StringUtils.join(checkItemFlexKeys.toArray(), ","));
        splitPanelap1.addControls(items);
    }

    /**
     * When a row's shown component changes, that row's indicator id and indicator are copied from
     * the new component. Only the first change set entry is read. Clearing the field leaves the
     * old indicator in place.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("cardcomp_show".equals(e.getProperty().getName())) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                this.getModel().setValue("indicator_id", newValue.get("indicator_id"), rowIndex);
                this.getModel().setValue("indicator", newValue.get("indicator"), rowIndex);
            }
        }
    }

    /**
     * Runs after the indicator picker closes. Rows from currentRowIndex to currentRowIndex + size
     * - 1 that have no shown component are deleted. The walk runs backward so that a deletion does
     * not shift rows not yet checked. For example, current row 2 with three selections checks rows
     * 4, 3 and 2. Each selected indicator then appends its components as rows.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        Control source = (Control) evt.getSource();
        if ("indicator".equals(source.getKey())) {
            ListSelectedRowCollection selectedRowCollection = evt.getListSelectedRowCollection();
            int currentRowIndex = evt.getCurrentRowIndex();
            for (int i = selectedRowCollection.size() - 1; i >= 0; i--) {
                Object cardcompShow = getModel().getValue("cardcomp_show", currentRowIndex + i);
                if (cardcompShow == null) {
                    this.getModel().deleteEntryRow("entryentity", currentRowIndex + i);
                }
            }
            List<String> indicatorNameListForMsg = new ArrayList<>(selectedRowCollection.size());
            for (ListSelectedRow selectedRow : selectedRowCollection) {
                int count = fillCardCompShowByIndicator(selectedRow.getPrimaryKeyValue());
                // A count of zero means no enabled component matched, or every match was already
                // in a row. Both cases are reported.
                if (count == 0) {
                    indicatorNameListForMsg.add("“" + selectedRow.getName() + "”");
                }
            }
            if (!indicatorNameListForMsg.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("没有找到关联指标{0}的卡片组件，请先配置卡片组件。",
                        "PbdCardCombineChkItemPlugin_0", "scm-pbd-formplugin",
                        new Object[] {StringUtils.join(indicatorNameListForMsg.toArray(), ",")}));
            }
            // The entry grid is refreshed before preview, so preview reads the rows just added.
            getView().updateView("entryentity");
            preview();
        }
    }

    /**
     * Queries the enabled components of one indicator and drops those already in rows. It appends
     * the rest as new rows and returns how many were added.
     */
    private int fillCardCompShowByIndicator(Object indicatorId) {
        QFilter filter = new QFilter("indicator.id", "=", indicatorId)
                .and("enable", "=", "1");
        DynamicObjectCollection cardCompCol = QueryServiceHelper.query(RequestContext.get().getTraceId(), "pbd_cardcomp",
                "id,cardtpl.id,indicator.id",
                filter.toArray(), null);
        // 根据指标下的默认卡片模板排序
        Map<Long, String> cardCompId2CardTplIdMap = new LinkedHashMap<>(cardCompCol.size());
        for (DynamicObject cardCompDyn : cardCompCol) {
            cardCompId2CardTplIdMap.put(cardCompDyn.getLong("id"), cardCompDyn.getString("cardtpl.id"));
        }
        // default_cardtpl_sort is a comma-separated list of template ids, and each id's position
        // is its rank. For "7,3", template 7 sorts first and template 3 second. Components with no
        // template, or one not in the list, get Integer.MAX_VALUE and go last.
        String defaultCardtplSort = (String) getModel().getValue("default_cardtpl_sort");
        if (!cardCompCol.isEmpty()) {
            if (StringUtils.isNotBlank(defaultCardtplSort)) {
                String[] defaultCardTplSortArray = defaultCardtplSort.split(",");
                Map<String, Integer> cardTplSortMap = new HashMap<>(defaultCardTplSortArray.length);
                for (int i = 0; i < defaultCardTplSortArray.length; i++) {
                    cardTplSortMap.put(defaultCardTplSortArray[i], i);
                }
                cardCompCol.sort(Comparator.comparing(o -> {
                    String cardTplId = cardCompId2CardTplIdMap.get(o.getLong("id"));
                    if (cardTplId == null) {
                        return Integer.MAX_VALUE;
                    }
                    return cardTplSortMap.getOrDefault(cardTplId, Integer.MAX_VALUE);
                }));
            }
        }
        List<Long> existedCardCompShowIds = getCardCompShowIds();
        // Duplicates are removed after sorting, so the new rows keep the sorted order.
        cardCompCol.removeIf(item -> existedCardCompShowIds.contains(item.getLong("id")));
        TableValueSetter vs = new TableValueSetter();
        int index = 0;
        for (DynamicObject cardCompDyn : cardCompCol) {
            vs.set("cardcomp_show_id", cardCompDyn.getLong("id"), index);
            vs.set("indicator_id", cardCompDyn.getLong("indicator.id"), index);
            index++;
        }
        ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow("entryentity", vs);
        return vs.getCount();
    }

    /**
     * Passes checkItemId to the quick-add form opened from the shown-component field.
     */
    @Override
    public void beforeQuickAddNew(BeforeQuickAddNewEvent e) {
        Control source = (Control) e.getSource();
        if ("cardcomp_show".equals(source.getKey())) {
            e.getShowParameter().setCustomParam("checkItemId", getCheckItemIdFromParam());
        }
    }
}
