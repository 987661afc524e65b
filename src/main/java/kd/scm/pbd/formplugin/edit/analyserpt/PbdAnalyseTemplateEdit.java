/*
 * Shows an analysis template as a set of card forms embedded in the page, and wires the template's
 * query and reset operations to those cards. After data binding, it either clicks "buttonap"
 * through code or draws the cards at once. A successful "query" operation redraws them.
 * showCardView finds the enabled analysis configuration for this form and builds a query context
 * from its filter rows. On its first run it stores a reduced copy of that context in the page
 * cache under "pbdAnalyseQuery", and then opens one card per configured card component. The
 * "reset" branch reads that cache entry, so reset does nothing while the entry is missing.
 */
package kd.scm.pbd.formplugin.edit.analyserpt;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.pbd.business.analyserpt.builder.AnalyseQueryConfigUtils;
import kd.scm.pbd.business.card.PbdCardUtil;
import kd.scm.pbd.business.card.builder.PbdCardModelBuilder;
import kd.scm.pbd.business.card.model.PbdCardComp;
import kd.scm.pbd.business.card.model.PbdCardParseInput;
import kd.scm.pbd.business.indicator.builder.PbdIndicatorModelBuilder;
import kd.scm.pbd.business.indicator.model.PbdIndicator;
import kd.scm.pbd.business.indicator.model.PbdIndicatorDimEntry;
import kd.sdk.scm.pbd.analyse.PbdAnalyseQueryContext;
import kd.sdk.scm.pbd.analyse.PbdQueryConfig;

public class PbdAnalyseTemplateEdit extends AbstractFormPlugin {

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Button buttonap = getControl("buttonap");
        // The cards are drawn directly only when "buttonap" is missing or the page cache already
        // holds an "ignoreFirstLoad" entry. Otherwise the first display runs through a click fired
        // from code.
        String ignoreFirstLoad = getView().getPageCache().get("ignoreFirstLoad");
        if (buttonap != null && ignoreFirstLoad == null) {
            buttonap.addClickListener(this);
            buttonap.click();
        } else {
            showCardView();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Sets the default query range to one year back from the server's current time: startdate
        // is now minus one year and enddate is now.
        Date now = TimeServiceHelper.now();
        Date date = DateUtil.addYear(now, -1);
        this.getModel().setValue("startdate", date);
        this.getModel().setValue("enddate", now);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("buttonap");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Cards are redrawn only after a "query" operation that returned a result and succeeded. A
        // missing or failed result leaves the current cards in place.
        if (operationResult != null && operationResult.isSuccess() && operateKey.equals("query")) {
            this.showCardView();
        }
        // The reset branch runs whatever the operation result is.
        if ("reset".equals(operateKey)) {
            // 获取params
            String pbdAnalyseQuery = getView().getPageCache().get("pbdAnalyseQuery");
            if (pbdAnalyseQuery != null) {
                PbdAnalyseQueryContext context = JSON.parseObject(pbdAnalyseQuery, PbdAnalyseQueryContext.class);
                // 再次构建
                List<PbdQueryConfig> mcmQueryConfigs = context.getMcmQueryConfigs();
                // Each deserialized config gets its query type set before its filter is used.
                // Configs without a filter stop there. Configs with a filter get
                // resetPbdAnalyseQuery with the whole context, the config and this form's model.
                for (PbdQueryConfig mcmQueryConfig : mcmQueryConfigs) {
                    AnalyseQueryConfigUtils.setConfigQueryType(mcmQueryConfig);
                    //build 查询条件。
                    if (mcmQueryConfig.getQueryFilter() != null) {
                        mcmQueryConfig.getQueryFilter().resetPbdAnalyseQuery(context, mcmQueryConfig, getModel());
                    }
                }
            }
        }
    }

    private void showCardView() {
        // The configuration is matched to this form: its template number must equal the form's
        // entity name and its enable flag must be "1".
        String name = getView().getModel().getDataEntityType().getName();
        QFilter qFilter = new QFilter("analysetpl.number", "=", name);
        qFilter.and("enable", "=", "1");
        //获取分析方案信息
        DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache("pbd_analyse_config",
            "entryentity.cardkd,entryentity.cardcomp,commonfilter,filterdimmapentry.propertykey,filterdimmapentry.filterclass,subentryentity.bussnesskey,filterdimmapentry.filtertype,"
                + "subentryentity.pbdcomp,subentryentity.indicator,subentryentity.dim,subentryentity.field,subentryentity.matchfilter,subentryentity.fieldname", new QFilter[] {qFilter});
        // With no matching configuration, the user sees a tip and no card is opened.
        if (config == null) {
            getView().showTipNotification(ResManager.loadKDString("未找到可用的分析模板配置信息。",
                "PbdAnalyseTemplateEdit_0", "scm-pbd-formplugin", new Object[0]));
            return;
        }
        DynamicObjectCollection entryentity = config.getDynamicObjectCollection("entryentity");
        //根据卡片方案获取引用的卡片模板数据。
        Map<Long, DynamicObject> cardTplMapDy = getMapByCardTplId(config);
        // 构建查询参数
        PbdAnalyseQueryContext pbdAnalyseQuery = getPbdAnalyseQuery(config);
        //判断 query是否可以查询
        if (!pbdAnalyseQuery.isSearch()) {
            // When the built context says it cannot search, its messages are shown one per line.
            // The method returns before anything is cached or opened.
            Set<String> messageInfos = pbdAnalyseQuery.getMessageInfos();
            getView().showTipNotification(String.join(System.lineSeparator(), messageInfos));
            return;
        }
        // 重新构建查询参数
        PbdAnalyseQueryContext pbdAnalyseQueryContext = PbdAnalyseQueryContext.build(pbdAnalyseQuery.getParams(), new ArrayList<>());
        List<PbdQueryConfig> mcmQueryConfigs = pbdAnalyseQuery.getMcmQueryConfigs();
        for (PbdQueryConfig mcmQueryConfig : mcmQueryConfigs) {
            PbdQueryConfig pbdConfig = new PbdQueryConfig();
            pbdConfig.setQueryClassName(mcmQueryConfig.getQueryClassName());
            pbdConfig.setQueryProperty(mcmQueryConfig.getQueryProperty());
            pbdConfig.setQueryType(mcmQueryConfig.getQueryType());
            pbdAnalyseQueryContext.getMcmQueryConfigs().add(pbdConfig);
        }
        //填充查询条件
        AnalyseQueryConfigUtils.fillQueryCondition(pbdAnalyseQuery);
        // 获取params
        String analyseQueryCache = getView().getPageCache().get("pbdAnalyseQuery");
        // 保存params
        if (StringUtils.isBlank(analyseQueryCache)) {
            getView().getPageCache().put("pbdAnalyseQuery", JSON.toJSONString(pbdAnalyseQueryContext));
        }
        // A row produces a card only when it has a card component and that component's template
        // came back from getMapByCardTplId. Other rows are skipped without a message.
        for (DynamicObject row : entryentity) {
            DynamicObject cardcomp = row.getDynamicObject("cardcomp");
            String cardkd = row.getString("cardkd");
            if (cardcomp != null) {
                Long cardTplId = cardcomp.getLong("cardtpl.id");
                DynamicObject cardTpl = cardTplMapDy.get(cardTplId);
                if (cardTpl != null) {
                    //根据cardcmpid 获取卡片模板配置信息。
                    PbdCardComp pbdCardComp = PbdCardModelBuilder.getCardCompById(cardcomp.getLong("id"));
                    // 数据初始化
                    List<PbdIndicatorDimEntry> dimEntries = PbdCardUtil.parseDimInputs(pbdCardComp.getCardOptionItems());
                    List<Long> indicatorIds = PbdCardUtil.parseIndicatorIds(pbdCardComp.getCardOptionItems());
                    List<PbdIndicator> pbdIndicators = PbdIndicatorModelBuilder.create().getIndicatorsByIds(indicatorIds);
                    // 设置指标过滤参数
                    for (PbdIndicator pbdIndicator : pbdIndicators) {
                        // Each indicator's filter is replaced from the filled query context before
                        // the indicators are put into the card's parse input.
                        AnalyseQueryConfigUtils.replaceIndicatorFilter(pbdAnalyseQuery, pbdIndicator);
                    }
                    FormShowParameter fsp = new FormShowParameter();
                    // The form to open is the card number read under the alias "cardNumber" in
                    // getMapByCardTplId. It opens inside the "gridcontainerap" container, with the
                    // row's cardkd passed as "cardId".
                    fsp.setFormId(cardTpl.getString("cardNumber"));
                    fsp.getOpenStyle().setShowType(ShowType.InContainer);
                    fsp.getOpenStyle().setTargetKey("gridcontainerap");
                    fsp.getOpenStyle().setCustParam(new HashMap<>());
                    fsp.getOpenStyle().getCustParam().put("cardId", cardkd);
                    fsp.getOpenStyle().getCustParam().put("ifDesignMode", "false");
                    PbdCardParseInput pbdCardParseInput = new PbdCardParseInput();
                    pbdCardParseInput.setIndicatorList(pbdIndicators);
                    pbdCardParseInput.setIndicatorDimEntryList(dimEntries);
                    // The card component and its parse input reach the card form as JSON custom
                    // parameters.
                    fsp.getShowParameter().setCustomParam("cardComp", JSON.toJSONString(pbdCardComp));
                    fsp.getShowParameter().setCustomParam("cardParseInput", PbdCardModelBuilder.cardParseInput2Json(pbdCardParseInput));
                    fsp.getOpenStyle().getCustParam().put("ifDesignMode", "false");
                    getView().showForm(fsp);
                }
            }
        }
    }

    /**
     * Collects the template id of every row that has a card component. Ids are not de-duplicated.
     * It then runs one query on "pbd_cardtpl" that returns each template's id and card number, and
     * keys the rows by id. The initial capacity is size / .75, so three rows give (int)(3 / .75) =
     * 4.
     */
    private Map<Long, DynamicObject> getMapByCardTplId(DynamicObject config) {
        DynamicObjectCollection entryentity = config.getDynamicObjectCollection("entryentity");
        //根据卡片方案获取引用的卡片模板数据。
        List<Long> cardTplIds = new ArrayList<>((int)(entryentity.size() / .75));
        for (DynamicObject row : entryentity) {
            DynamicObject cardcomp = row.getDynamicObject("cardcomp");
            if (cardcomp != null) {
                Long cardTplId = cardcomp.getLong("cardtpl.id");
                cardTplIds.add(cardTplId);
            }
        }
        DynamicObjectCollection pbd_cardtpl =
                QueryServiceHelper.query("pbd_cardtpl", "id,card.number cardNumber", new QFilter[]{new QFilter("id", "in", cardTplIds)});
        final Map<Long, DynamicObject> cardTplMapDy = new HashMap<>((int)(pbd_cardtpl.size() / .75));
        for(DynamicObject dynamicObject :pbd_cardtpl){
            cardTplMapDy.put( dynamicObject.getLong("id"), dynamicObject);
        }
        return cardTplMapDy;
    }

    /**
     * Builds one query config from each "filterdimmapentry" row, in row order. It then builds the
     * context from those configs and this form's model.
     */
    private PbdAnalyseQueryContext getPbdAnalyseQuery(DynamicObject config) {
        DynamicObjectCollection filterDimMapEntry = config.getDynamicObjectCollection("filterdimmapentry");
        List<PbdQueryConfig> pbdQueryConfigs = new ArrayList<>((int)(filterDimMapEntry.size() / .75));
        for (DynamicObject queryConfig : filterDimMapEntry) {
            PbdQueryConfig mcmQueryConfig = AnalyseQueryConfigUtils.parseQueryConfig(queryConfig);
            pbdQueryConfigs.add(mcmQueryConfig);
        }
        return PbdAnalyseQueryContext.build(pbdQueryConfigs, getModel());
    }
}
