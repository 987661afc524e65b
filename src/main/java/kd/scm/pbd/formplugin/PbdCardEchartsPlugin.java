/*
 * Shows a card's chart in the "customchartap" custom chart control and opens drill-down record
 * lists when a chart element is clicked. showCard either sends a ready-made option passed in the
 * form's "cardOption" custom parameter, or sends the option from the card option data with a
 * default grid top margin added. On click, the series index selects indicator ids and the data
 * index selects a dimension value, which is written into the matching dimension entries. The
 * indicators and entries become per-form filters. For each form, the ids of matching records are
 * queried, and a list of those records opens in a new window if any match.
 */
package kd.scm.pbd.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.chart.CustomChart;
import kd.bos.form.control.events.ChartClickArgs;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pbd.business.card.model.PbdCardOptionData;
import kd.scm.pbd.business.indicator.model.PbdDimValue;
import kd.scm.pbd.business.indicator.model.PbdIndicator;
import kd.scm.pbd.business.indicator.model.PbdIndicatorDimEntry;
import kd.scm.pbd.business.indicator.util.PbdIndicatorUtil;

/**
 * @description: 卡片数据 echarts
 */
public class PbdCardEchartsPlugin extends PbdCardPlugin {
    private static final Log log = LogFactory.getLog(PbdCardEchartsPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the chart for clicks is what makes click() receive chart events.
        String[] controls = {"customchartap"};
        this.addClickListeners(controls);
    }

    @Override
    protected void showCard() {
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        Object cardOption = getView().getFormShowParameter().getCustomParam("cardOption");
        CustomChart customChart = (CustomChart) this.getControl("customchartap");
        // A passed-in option takes precedence; the return skips building one from card data
        // entirely.
        if (!ObjectUtils.isEmpty(cardOption)) {
            log.info("cardOption:" + JSON.toJSONString(cardOption));
            clientViewProxy.setFieldProperty(customChart.getKey(), "data", cardOption);
            return;
        }
        PbdCardOptionData cardOptionData = getCardOptionData();
        if (cardOptionData != null) {
            Map<String, Object> option = cardOptionData.getOption();
            Object grid = option.get("grid");
            // Only a LinkedHashMap grid is adjusted; a grid of another map type or a missing grid
            // is sent unchanged.
            if (grid instanceof LinkedHashMap) {
                Map<String, Object> gridMap = (LinkedHashMap<String, Object>) grid;
                // putIfAbsent keeps any top margin the option already defines and only fills in
                // "10%" when none is set.
                gridMap.putIfAbsent("top", "10%");
            }

            clientViewProxy.setFieldProperty(customChart.getKey(), "data", option);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof CustomChart) {
            ChartClickEvent chartClickEvent = (ChartClickEvent) evt;
            ChartClickArgs args = chartClickEvent.getArgs();
            // Clicks that carry no series type are ignored.
            if (StringUtils.isNotBlank(args.getSeriesType())) {
                PbdCardOptionData cardOptionData = getCardOptionData();
                if (cardOptionData != null) {
                    List<PbdIndicator> indicators = new ArrayList<>(16);
                    List<PbdIndicatorDimEntry> indicatorDimEntryList = new ArrayList<>();
                    // Series indexes map positionally onto the indicator id lists; an index past
                    // the end leaves indicators empty.
                    if (args.getSeriesIndex() < cardOptionData.getIndicatorIdsList().size()) {
                        List<Object> indicatorIds = cardOptionData.getIndicatorIdsList().get(args.getSeriesIndex());
                        for (PbdIndicator indicator : cardOptionData.getIndicatorList()) {
                            if (indicatorIds.contains(indicator.getId())) {
                                indicators.add(indicator);
                            }
                        }
                    }
                    // The data index maps positionally onto the dimension values; when it is out
                    // of range, indicatorDimEntryList stays an empty list.
                    if (args.getDataIndex() < cardOptionData.getDimValues().size()) {
                        PbdDimValue dimValue = cardOptionData.getDimValues().get(args.getDataIndex());
                        indicatorDimEntryList = cardOptionData.getIndicatorDimEntryList();
                        for (PbdIndicatorDimEntry indicatorDimEntry : indicatorDimEntryList) {
                            // Every entry whose dimension number equals the clicked value's
                            // dimension number receives that value, so several entries may be set.
                            if (StringUtils.equals(dimValue.getDimNumber(), indicatorDimEntry.getDim().getNumber())) {
                                indicatorDimEntry.setValue(dimValue.getValue());
                            }
                        }
                    }

                    Map<String, List<QFilter>> formFilterMap = PbdIndicatorUtil.getFormFilterByIndicators(indicators, indicatorDimEntryList);
                    log.info("click.formFilterMap" + JSON.toJSONString(formFilterMap));
                    formFilterMap.forEach((formId, filters) -> {
                        // Forms with no filters are skipped, so no form is queried without
                        // conditions.
                        if (!filters.isEmpty()) {
                            ListShowParameter lsp = new ListShowParameter();
                            // Only the id field is read, and try-with-resources closes the DataSet
                            // even if iteration fails.
                            try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), formId, "id", filters.toArray(new QFilter[0]), null);) {
                                for (Row row : dataSet) {
                                    lsp.addLinkQueryPkId(row.get("id"));
                                }
                            }
                            lsp.setBillFormId(formId);
                            lsp.getOpenStyle().setShowType(ShowType.NewWindow);
                            // No window opens when the filters match no records.
                            if (!lsp.getLinkQueryPkIdCollection().isEmpty()) {
                                this.getView().showForm(lsp);
                            }
                        }
                    });
                }
            }
        }
    }
}
