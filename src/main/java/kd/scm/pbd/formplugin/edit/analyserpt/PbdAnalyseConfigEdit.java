/*
 * Drives the edit form of an analysis-report configuration that is built from a report template
 * form. Choosing a template, or opening with an "entityId" parameter, copies the template's number
 * and name, rebuilds the card entry from the template's grid layout and rebuilds the
 * filter-dimension entry from its entity properties. On load, both entries are reconciled against
 * the template's current metadata, and the user is warned if rows were added or removed. Clicking
 * the field control of a filter detail row opens a field picker, and the close callback writes the
 * chosen field back. The indicator F7 lookup is narrowed by the cards already configured.
 */
package kd.scm.pbd.formplugin.edit.analyserpt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.metadata.form.container.GridContainerAp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.MetaDataUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.pbd.business.analyserpt.AnalyseCard;
import kd.scm.pbd.business.analyserpt.builder.AnalyseCardBuilder;
import kd.scm.pbd.business.card.PbdCardUtil;
import kd.scm.pbd.business.card.builder.PbdCardModelBuilder;
import kd.scm.pbd.business.card.model.PbdCardComp;
import kd.scm.pbd.business.indicator.builder.PbdIndicatorModelBuilder;
import kd.scm.pbd.business.indicator.model.PbdIndicator;
import kd.sdk.scm.pbd.analyse.filter.AbstractPbdQueryFilter;

/**
 * @Description 分析报告配置编辑界面
 */
public class PbdAnalyseConfigEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
    private static final String CARDCOMP_CACHE_KEY = "cardcomp";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the "field" text control for clicks and this plugin as the indicator field's
        // before-F7 listener, so click and beforeF7Select below receive these events.
        this.addClickListeners(new String[]{"field"});
        BasedataEdit indicator = this.getControl("indicator");
        indicator.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // 点击字段
        Object source = evt.getSource();
        // Only the "field" text control is handled; other clicks do nothing beyond super.click.
        if (source instanceof TextEdit && "field".equals(((TextEdit) source).getKey())) {
            // subentryentity is nested under filterdimmapentry, so the detail row is reached
            // through the current filter row first and then the current detail row inside it. The
            // size checks skip the click when either index is past the end of its collection.
            int index = getModel().getEntryCurrentRowIndex("subentryentity");
            if (index >= 0) {
                int filterIndex = getModel().getEntryCurrentRowIndex("filterdimmapentry");
                DynamicObjectCollection filterdimmapentry = getModel().getDataEntity(true).getDynamicObjectCollection("filterdimmapentry");
                if (filterIndex < filterdimmapentry.size()) {
                    DynamicObject entry = filterdimmapentry.get(filterIndex);
                    DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");
                    if (index < subentryentity.size()) {
                        DynamicObject subentry = subentryentity.get(index);
                        // The picker is built for the business object of the row's indicator;
                        // while no indicator is chosen the number is blank and no picker opens.
                        String formId = subentry.getString("indicator.bizobject.number");
                        if (StringUtils.isNotBlank(formId)) {
                            // 加载数据模型的动态元数据
                            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(formId);
                            // 构建属性树构建配置
                            PropTreeBuildOption propTreeBuildOption = new PropTreeBuildOption();
                            // Keeps physical fields, basedata and entity primary keys and child
                            // entities, and prefixes entry fields with their entry key, so the
                            // returned id can address a nested field.
                            propTreeBuildOption.setOnlyPhysicsField(true);
                            propTreeBuildOption.setIncludeBDPropPK(true);
                            propTreeBuildOption.setIncludeChildEntity(true);
                            propTreeBuildOption.setIncludeEntryEntityAsKeyPrefix(true);
                            propTreeBuildOption.setIncludePKField(true);
                            Map<String, Object> params = new HashMap<>(16);
                            // 根据动态元数据构建字段属性树
                            TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(mainEntityType, propTreeBuildOption);
                            treeNode.setIsOpened(true);
                            // 传递节点结构
                            params.put("treenodes", SerializationUtils.toJsonString(treeNode));
                            // 传递当前编辑的单据标识
                            params.put("formId", formId);
                            // The picker's result comes back in closedCallBack under the action id
                            // "fieldcallback".
                            OpenFormUtil.openDynamicPage(getView(), "ide_fieldselect", ShowType.Modal, params, new CloseCallBack(this, "fieldcallback"));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the last change whose new value is a DynamicObject is kept; a cleared template
        // leaves this null, so createInfoFromTemplate takes its clearing branch.
        DynamicObject analysetpl = null;
        Object cardComp = null;
        Object cardCompOldValue = null;
        IDataEntityProperty property = e.getProperty();
        ChangeData[] changeSet = e.getChangeSet();
        for (ChangeData changeData : changeSet) {
            switch (property.getName()) {
                case "analysetpl":
                    // 分析报告模板
                    Object newValue = changeData.getNewValue();
                    if (newValue instanceof DynamicObject) {
                        analysetpl = (DynamicObject) newValue;
                    }
                    break;
                case "filterclass":
                    // 过滤类型 自定义填写合法类
                    Object filtertype = this.getModel().getValue("filtertype", changeData.getRowIndex());
                    // Filter types "4", "5" and "6" take a custom class name. The class is
                    // instantiated through TypesContainer and must extend AbstractPbdQueryFilter;
                    // otherwise the old value is restored and a tip shown. The return skips any
                    // remaining changes and the template handling below.
                    if (("4".equals(filtertype) || "5".equals(filtertype) || "6".equals(filtertype))
                            && StringUtils.isNotBlank((String) changeData.getNewValue())) {
                        try {
                            Object instance = TypesContainer.createInstance((String) changeData.getNewValue());
                            if (!(instance instanceof AbstractPbdQueryFilter)) {
                                this.getView().showTipNotification(ResManager.loadKDString("自定义过滤类型必须继承类AbstractPbdQueryFilter。", "PbdAnalyseConfigEdit_1", "scm-pbd-formplugin", new Object[0]));
                                this.getModel().setValue("filterclass", changeData.getOldValue(), changeData.getRowIndex());
                                return;
                            }
                        } catch (Exception e1) {
                            this.getModel().setValue("filterclass", changeData.getOldValue(), changeData.getRowIndex());
                            this.getView().showTipNotification(ResManager.loadKDString("未找到自定义类。", "PbdAnalyseConfigEdit_2", "scm-pbd-formplugin", new Object[0]));
                            return;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // Runs after the loop so the template is applied once per event, however many rows the
        // change set holds.
        if ("analysetpl".equals(property.getName())) {
            this.createInfoFromTemplate(analysetpl);
        }
    }

    private void createInfoFromTemplate(DynamicObject analysetpl) {
        // Null clears number and name only; the card and filter entries keep their current rows.
        if (analysetpl == null) {
            // 清空
            getModel().setValue("number", "");
            getModel().setValue("name", "");
        } else {
            // 选择了模板根据模板设置
            // 获取模板类型下的卡片配置
            List<ControlAp<?>> controlAps = MetaDataUtil.getFormMetaData(analysetpl.getString("number")).getItems();
            getModel().setValue("number", analysetpl.getString("number"));
            getModel().setValue("name", analysetpl.get("name"));

            // Each grid container call first deletes the whole card entry, so with several grid
            // containers only the last one's cards remain.
            for (ControlAp<?> controlAp : controlAps) {
                if (controlAp instanceof GridContainerAp) {
                    // 表格容器
                    String gridLayout = ((GridContainerAp) controlAp).getGridLayout();
                    // 创建所有卡片
                    buildAnalyseCardEntry(gridLayout);
                }
            }
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(analysetpl.getString("number"));
            DataEntityPropertyCollection properties = mainEntityType.getProperties();
            this.buildFilterDimMapEntry(properties);
        }
    }

    /**
     * 创建字段过滤分录
     */
    private void buildFilterDimMapEntry(
            DataEntityPropertyCollection properties) {
        // 清空原有数据
        getModel().deleteEntryData("filterdimmapentry");
        // One row is written per property that has a display name, and i only advances for kept
        // properties, so rows stay contiguous: properties [id without display name, billno, org]
        // become rows 0 = billno and 1 = org.
        AbstractFormDataModel model = ((AbstractFormDataModel) getModel());
        TableValueSetter filterDimMapEntry = new TableValueSetter();
        int i = 0;
        for (IDataEntityProperty property : properties) {
            if (property.getDisplayName() == null) {
                continue;
            }
            filterDimMapEntry.set("propertykey", property.getName(), i);
            filterDimMapEntry.set("propertyname", property.getDisplayName(), i);
            i++;
        }
        // All rows are created in one batch from the setter after the old rows were deleted.
        model.batchCreateNewEntryRow("filterdimmapentry", filterDimMapEntry);
    }

    /**
     * 创建卡片分录数据
     */
    private void buildAnalyseCardEntry(String gridLayout) {
        // 清空原有数据
        getModel().deleteEntryData("entryentity");
        AbstractFormDataModel model = ((AbstractFormDataModel) getModel());
        TableValueSetter tableValueSetter = new TableValueSetter();
        int i = 0;
        // 表格容器
        if (StringUtils.isNotBlank(gridLayout)) {
            // 构建卡片实体对象列表
            List<AnalyseCard> analyseCards = AnalyseCardBuilder.buildListFromJson(gridLayout);
            // cardnumber is the 1-based position after sorting, so three cards get 1, 2 and 3.
            // cardkd keeps the card's getI() value, which adjustCardEntry later uses as the key to
            // match rows to layout cards.
            Collections.sort(analyseCards);
            for (AnalyseCard analyseCard : analyseCards) {
                // 卡片编码
                tableValueSetter.set("cardkd", analyseCard.getI(), i);
                tableValueSetter.set("cardnumber", i + 1, i);
                i++;
            }
        }
        // With a blank layout the setter is empty, so the entry is simply left cleared.
        model.batchCreateNewEntryRow("entryentity", tableValueSetter);
    }

    @Override
    public void afterLoadData(EventObject e) {
        DynamicObject analysetpl = getModel().getDataEntity(true).getDynamicObject("analysetpl");
        // Reconciliation only happens for a bill that already references a template; a bill
        // without one loads unchanged.
        if (analysetpl != null) {
            // 加载该单据的控件配置
            List<ControlAp<?>> tplControlAps = MetaDataUtil.getFormMetaData(analysetpl.getString("number")).getItems();
            // adjustCardEntry reads the grid container from this map under the key
            // "gridcontainerap".
            Map<String, ControlAp> fieldApMap = MetaDataUtil.getFieldApMap(tplControlAps, null, true);
            Set<Long> deleteCardIds = adjustCardEntry(fieldApMap);
            // 加载数据模型
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(analysetpl.getString("number"));
            // 该单据标准属性树集合
            DataEntityPropertyCollection properties = mainEntityType.getProperties();
            boolean adjust = adjustFilterEntry(properties);
            // The tip appears when filter rows were added or removed, or when any card row was
            // removed; adding new cards or renumbering existing ones alone does not trigger it.
            if (adjust || !deleteCardIds.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("分析报告模板已被调整，请调整后保存。", "PbdAnalyseConfigEdit_3", "scm-pbd-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 调整过滤字段分录
     */
    private boolean adjustFilterEntry(DataEntityPropertyCollection properties) {
        // Edits the data entity's collection directly rather than through model setValue. Rows are
        // keyed by propertykey; when two rows share a key, only the later one is tracked.
        DynamicObjectCollection filterdimmapentry = getModel().getDataEntity(true).getDynamicObjectCollection("filterdimmapentry");
        Map<String, DynamicObject> filterEntryMap = new HashMap<>(filterdimmapentry.size());
        boolean adjust = false;
        for (DynamicObject filterProperty : filterdimmapentry) {
            String propertykey = filterProperty.getString("propertykey");
            filterEntryMap.put(propertykey, filterProperty);
        }
        for (IDataEntityProperty property : properties) {
            if (property.getDisplayName() == null) {
                continue;
            }
            // Removing from the map marks the property as matched, so whatever is left after the
            // loop has no counterpart among the current properties. Example: rows {a, b} and
            // properties {b, c} add c, remove a and return true.
            DynamicObject filterProperty = filterEntryMap.remove(property.getName());
            if (filterProperty == null) {
                // 新增的属性，添加分录行
                DynamicObject row = filterdimmapentry.addNew();
                row.set("propertykey", property.getName());
                row.set("propertyname", property.getDisplayName());
                adjust = true;
            }
        }
        if (filterEntryMap.size() > 0) {
            Collection<DynamicObject> values = filterEntryMap.values();
            for (DynamicObject row : values) {
                // 将配置中存在但是当前形态属性已被更新的进行删除并做提示。
                filterdimmapentry.remove(row);
            }
            adjust = true;
        }
        return adjust;
    }

    /**
     * 调整卡片分录
     */
    private Set<Long> adjustCardEntry(Map<String, ControlAp> fieldApMap) {
        // Matches existing card rows to the sorted layout cards by cardkd. Unmatched layout cards
        // are appended with their position, matched rows are renumbered, and leftover rows are
        // removed with their cardcomp_id collected. The entry is then sorted by cardnumber.
        Set<Long> deleteCardIds = new HashSet<>(16);
        DynamicObjectCollection entryentity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        Map<String, DynamicObject> cardEntryMap = new HashMap<>(entryentity.size());
        for (int entryIndex = 0; entryIndex < entryentity.size(); entryIndex++) {
            // 分录行
            cardEntryMap.put(entryentity.get(entryIndex).getString("cardkd"), entryentity.get(entryIndex));
        }
        // 表格布局容器
        ControlAp controlAp = fieldApMap.get("gridcontainerap");
        // If the template has no grid container or its layout is blank, no card is matched, so
        // every existing card row ends up removed and reported.
        String gridLayout = "";
        if (controlAp instanceof GridContainerAp) {
            gridLayout = ((GridContainerAp) controlAp).getGridLayout();
            if (StringUtils.isNotBlank(gridLayout)) {
                // 构建卡片实体对象列表
                List<AnalyseCard> analyseCards = AnalyseCardBuilder.buildListFromJson(gridLayout);
                // 卡片先根据布局排序
                Collections.sort(analyseCards);
                for (int i = 0; i < analyseCards.size(); i++) {
                    AnalyseCard analyseCard = analyseCards.get(i);
                    if (analyseCard != null) {
                        DynamicObject cardDy = cardEntryMap.remove(analyseCard.getI());
                        if (cardDy == null) {
                            // 新创建的，新增卡片
                            DynamicObject row = entryentity.addNew();
                            // New rows get cardnumber and seq set to the layout position; matched
                            // rows only have cardnumber updated when it differs.
                            row.set("cardnumber", i + 1);
                            row.set("cardkd", analyseCard.getI());
                            row.set("seq", i + 1);
                        } else {
                            int cardnumber = cardDy.getInt("cardnumber");
                            // 现有的更新序号。
                            if (cardnumber != i + 1) {
                                cardDy.set("cardnumber", i + 1);
                            }
                        }
                    }
                }
            }
        }
        if (cardEntryMap.size() > 0) {
            Set<Entry<String, DynamicObject>> entries = cardEntryMap.entrySet();
            Iterator<Entry<String, DynamicObject>> iterator = entries.iterator();
            while (iterator.hasNext()) {
                Entry<String, DynamicObject> next = iterator.next();
                DynamicObject value = next.getValue();
                // The card component id is read before the row is removed; afterLoadData only
                // checks whether this set is empty.
                deleteCardIds.add(value.getLong("cardcomp_id"));
                // 将配置中存在但是形态被删除的进行删除并做提示。
                entryentity.remove(value);
            }
        }
        // Puts the entry into layout order: if two cards swapped places, rows numbered 2 and 1 are
        // reordered to 1 and 2.
        entryentity.sort(Comparator.comparing((DynamicObject o1) -> o1.getInt("cardnumber")));
        return deleteCardIds;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 根据传入的模板标识初始化
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // "entityId" is matched against the number of a bos_entitymeta record. If it is absent or
        // no record matches, the new bill starts without a template.
        Object entityId = customParams.get("entityId");
        if (entityId != null) {
            DynamicObject analysetpl = BusinessDataServiceHelper.loadSingle("bos_entitymeta", new QFilter[]{new QFilter("number", "=", entityId)});
            if (analysetpl != null) {
                getView().getModel().setValue("analysetpl", analysetpl);
                // The entries are built here with the loaded template object right after it is
                // set.
                this.createInfoFromTemplate(analysetpl);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only "fieldcallback" is handled. A close that returns no Map, or that happens with no
        // current detail row, changes nothing.
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "fieldcallback":
                // 字段设置返回
                DynamicObject currDetailEntry = getCurrDetailEntry();
                Object returnData = closedCallBackEvent.getReturnData();
                if (currDetailEntry != null && returnData instanceof Map) {
                    // The picker returns the field key under "id" and its caption under "text".
                    // The caption is stored as a LocaleString because fieldname holds a localized
                    // name.
                    currDetailEntry.set("field", ((Map) returnData).get("id"));
                    // 将字段名称存储
                    currDetailEntry.set("fieldname", new LocaleString(String.valueOf(((Map) returnData).get("text"))));
                    // The values were set directly on the row object rather than through the
                    // model, so the detail grid is refreshed explicitly to show them.
                    this.getView().updateView("subentryentity");
                }
                break;
            default:
                break;
        }
    }

    // 获取当前选择的明细
    private DynamicObject getCurrDetailEntry() {
        // Uses the same nested lookup as click: the current filter row, then the current detail
        // row inside it. Returns null when there is no current detail row or either index is past
        // its collection.
        int index = getModel().getEntryCurrentRowIndex("subentryentity");
        if (index >= 0) {
            int filterIndex = getModel().getEntryCurrentRowIndex("filterdimmapentry");
            DynamicObjectCollection filterdimmapentry = getModel().getDataEntity(true).getDynamicObjectCollection("filterdimmapentry");
            if (filterIndex < filterdimmapentry.size()) {
                DynamicObject entry = filterdimmapentry.get(filterIndex);
                DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");
                if (index < subentryentity.size()) {
                    return subentryentity.get(index);
                }
            }
        }
        return null;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the indicator lookup is narrowed; any other F7 field passes through unfiltered.
        String name = evt.getProperty().getName();
        switch (name) {
            case "indicator":
                DynamicObject currDetailEntry = getCurrDetailEntry();
                int filterIndex = getModel().getEntryCurrentRowIndex("filterdimmapentry");
                DynamicObjectCollection filterdimmapentry = getModel().getDataEntity(true).getDynamicObjectCollection("filterdimmapentry");
                // While the current filter row index is within the collection, indicators of type
                // '2' are excluded from the lookup.
                if (filterIndex < filterdimmapentry.size()) {
                    // 字段过滤
                    evt.addCustomQFilter(new QFilter("indicatortype", "!=", '2'));
                }
                // With a current detail row, the lookup is limited to the indicators used by the
                // cards configured in entryentity, including their sub-indicators. Each card's
                // option items are parsed for indicator ids before the indicators are loaded.
                if (currDetailEntry != null) {
                    DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                    // The initial capacity is sized from the row count divided by 0.75, so the
                    // list does not need to grow while the card ids are added.
                    List<Long> ids = new ArrayList<>((int) (entryentity.size() / 0.75));
                    entryentity.stream().forEach(item -> ids.add(item.getLong("cardcomp_id")));
                    // 取当前所有配置的卡片的指标
                    List<PbdCardComp> cardComps = PbdCardModelBuilder.getCardComps(ids);
                    List<Long> indicatorIds = new ArrayList<>();
                    for (PbdCardComp cardComp : cardComps) {
                        List<Long> indicators = PbdCardUtil.parseIndicatorIds(cardComp.getCardOptionItems());
                        List<PbdIndicator> pbdIndicators = PbdIndicatorModelBuilder.create().getIndicatorsByIds(indicators);
                        collectIndicatorIds(pbdIndicators, indicatorIds);
                    }
                    evt.addCustomQFilter(new QFilter("id", "in", indicatorIds));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Collects ids depth-first, each parent before its sub-indicators: A with subs B and C, where
     * B has D, yields [A, B, D, C]. A null or empty list ends the recursion, and duplicate ids are
     * kept.
     */
    private void collectIndicatorIds(List<PbdIndicator> pbdIndicators, List<Long> indicatorIds) {
        if (pbdIndicators != null && pbdIndicators.size() > 0) {
            for (PbdIndicator pbdIndicator : pbdIndicators) {
                indicatorIds.add(pbdIndicator.getId());
                collectIndicatorIds(pbdIndicator.getSubIndicators(), indicatorIds);
            }
        }
    }
}
