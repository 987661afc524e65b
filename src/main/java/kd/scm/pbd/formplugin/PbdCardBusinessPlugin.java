/*
 * Lists check-result detail messages on an indicator card as clickable labels and opens the
 * business records behind each one. showCard first runs the parent rendering. When
 * getCheckItemDisplayInfo returns data, it clones a template flex panel for each detail with a
 * non-blank message and adds the clones to flexpanelap6; each label's key is the bare indicator
 * id. onGetControl later binds a Label with this plugin as click listener for any key equal to an
 * indicator id. This lets click map the label back to its detail, build filters from the
 * indicator, query matching ids and open them in a list window.
 */
package kd.scm.pbd.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.MetaDataUtil;
import kd.scm.pbd.business.indicator.builder.PbdIndicatorModelBuilder;
import kd.scm.pbd.business.indicator.model.PbdIndicator;
import kd.scm.pbd.business.indicator.util.PbdIndicatorUtil;
import kd.scm.pbd.business.monitor.model.PbdCheckItemDisplayInfo;
import kd.scm.pbd.business.monitor.model.PbdCheckResultDetailDisplayInfo;

public class PbdCardBusinessPlugin extends PbdCardIndicatorPlugin{
    private static final Log log = LogFactory.getLog(PbdCardBusinessPlugin.class);
    /**
     * Metadata item id of the template flex panel inside the pbd_card_business form; it is looked
     * up when the detail panels are built.
     */
    private static final String FLEXPANELAP_61 = "nU3CWcDpK1";
    /**
     * Page-cache key under which the keys of the created detail panels are stored as one
     * comma-joined string.
     */
    private static final String CACHE_DETAIL_FLEX_KEYS = "CACHE_DETAIL_FLEX_KEYS";
    private static final String COMMA = ",";

    @Override
    protected void showCard() {
        super.showCard();
        Object cardOption = this.getView().getFormShowParameter().getCustomParam("cardOption");
        PbdCheckItemDisplayInfo checkResultItemDisplayInfo = getCheckItemDisplayInfo();
        if(checkResultItemDisplayInfo != null){
            // The raw card option is logged only when there is check-item data to render.
            log.info("cardOption:" + SerializationUtils.toJsonString(cardOption));
            fillBusinessResultDetail(checkResultItemDisplayInfo.getCheckResultDetailDisplayInfoList());
        }
    }

    /**
     * When the flexpanelap6 container is absent, no panels are added and the page cache is not
     * written.
     */
    private void fillBusinessResultDetail(List<PbdCheckResultDetailDisplayInfo> checkResultDetailDisplayInfoList) {
        Container container = getControl("flexpanelap6");
        if (container != null) {
            FormMetadata formMetaData = MetaDataUtil.getFormMetaData("pbd_card_business");
            FlexPanelAp itemFlexTpl = (FlexPanelAp) formMetaData.getItem(FLEXPANELAP_61);
            // Both lists are sized to the full detail list, but only details with a non-blank
            // message get a panel, so they may end up shorter.
            List<Map<String, Object>> controls = new ArrayList<>(checkResultDetailDisplayInfoList.size());
            List<String> detailFlexKeys = new ArrayList<>(checkResultDetailDisplayInfoList.size());
            for (PbdCheckResultDetailDisplayInfo checkResultDetailDisplayInfo : checkResultDetailDisplayInfoList) {
                if(StringUtils.isNotBlank(checkResultDetailDisplayInfo.getShowMsg())){
                    //克隆一个模板，避免对模板里的控件进行操作引起冲突
                    FlexPanelAp itemFlexAp = JSONObject.parseObject(JSONObject.toJSONString(itemFlexTpl),
                            FlexPanelAp.class);
                    // The clone starts empty; only the label built from the lb_detaildesctpl
                    // template is added back, so other template controls do not appear.
                    itemFlexAp.getItems().clear();
                    // 给内容容器flex设置唯一id
                    String key = "flex_" + checkResultDetailDisplayInfo.getIndicatorId();
                    // Id and key are both "flex_" plus the indicator id, e.g. indicator 1001 gives
                    // panel "flex_1001" and, from createContentLabelAp, label "1001".
                    itemFlexAp.setId(key);
                    itemFlexAp.setKey(key);
                    // Makes the panel visible in the init, new, view and edit statuses.
                    itemFlexAp.setVisible("init,new,view,edit");
                    detailFlexKeys.add(key);
                    List<ControlAp<?>> items = itemFlexTpl.getItems();
                    for (ControlAp<?> controlTplAp : items) {
                        if (StringUtils.equals(controlTplAp.getKey(),
                                "lb_detaildesctpl")) {
                            LabelAp checkResultNameFieldAp = createContentLabelAp(controlTplAp,
                                    checkResultDetailDisplayInfo);
                            itemFlexAp.getItems().add(checkResultNameFieldAp);
                        }
                    }
                    // createControl turns the metadata into the control map that addControls
                    // expects.
                    controls.add(itemFlexAp.createControl());
                }
            }
            // E.g. panels for indicators 1001 and 1002 store "flex_1001,flex_1002"; with no shown
            // details an empty join is stored.
            this.getView().getPageCache().put(CACHE_DETAIL_FLEX_KEYS, StringUtils.join(detailFlexKeys.toArray(), COMMA));
            container.addControls(controls);
        }
    }

    private LabelAp createContentLabelAp(ControlAp<?> controlTplAp,
                                         PbdCheckResultDetailDisplayInfo checkResultDetailDisplayInfo) {
        // A JSON round trip copies the template label, so its styling is reused without changing
        // the shared template.
        LabelAp labelAp = JSONObject.parseObject(JSONObject.toJSONString(controlTplAp), LabelAp.class);
        // The key is the bare indicator id, which onGetControl and click compare against as a
        // string.
        labelAp.setKey(String.valueOf(checkResultDetailDisplayInfo.getIndicatorId()));
        labelAp.setId(String.valueOf(checkResultDetailDisplayInfo.getIndicatorId()));
        labelAp.setName(new LocaleString(checkResultDetailDisplayInfo.getShowMsg()));
        return labelAp;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only label clicks are handled here, after the parent has processed the event.
        if(evt.getSource() instanceof Label){
            PbdCheckItemDisplayInfo checkResultItemDisplayInfo = getCheckItemDisplayInfo();
            Label label = (Label) evt.getSource();
            for(PbdCheckResultDetailDisplayInfo checkResultDetailDisplayInfo : checkResultItemDisplayInfo.getCheckResultDetailDisplayInfoList() ){
                if(StringUtils.equals(String.valueOf(checkResultDetailDisplayInfo.getIndicatorId()), label.getKey())){
                    PbdIndicatorModelBuilder indicatorModelBuilder = new PbdIndicatorModelBuilder();
                    // The indicator is reloaded by id; details whose indicator cannot be found are
                    // skipped.
                    PbdIndicator indicator = indicatorModelBuilder.getIndicatorById(checkResultDetailDisplayInfo.getIndicatorId());
                    if(indicator == null){
                        continue;
                    }
                    // Yields, per business form id, the filters that select the records tied to
                    // this indicator.
                    Map<String, List<QFilter>> formFilterMap = PbdIndicatorUtil.getFormFilterByIndicators(Collections.singletonList(indicator), null);
                    formFilterMap.forEach((formId, filters) -> {
                        if (!filters.isEmpty()) {
                            ListShowParameter lsp = new ListShowParameter();
                            // Try-with-resources closes the data set; each matched row's id
                            // becomes a link-query primary key for the list.
                            try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                                    formId, "id", filters.toArray(new QFilter[0]), null)) {
                                for(Row row : dataSet){
                                    lsp.addLinkQueryPkId(row.get("id"));
                                }
                            }

                            lsp.setBillFormId(formId);
                            lsp.getOpenStyle().setShowType(ShowType.NewWindow);
                            // A list window opens only for forms where the query found at least
                            // one record, so one click can open several windows.
                            if(!lsp.getLinkQueryPkIdCollection().isEmpty()){
                                this.getView().showForm(lsp);
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        PbdCheckItemDisplayInfo checkResultItemDisplayInfo = getCheckItemDisplayInfo();
        if(checkResultItemDisplayInfo != null && checkResultItemDisplayInfo.getCheckResultDetailDisplayInfoList() != null){
            for(PbdCheckResultDetailDisplayInfo checkResultDetailDisplayInfo : checkResultItemDisplayInfo.getCheckResultDetailDisplayInfoList() ){
                if(StringUtils.equals(String.valueOf(checkResultDetailDisplayInfo.getIndicatorId()), e.getKey())){
                    Label label = new Label();
                    label.setView(this.getView());
                    label.setKey(e.getKey());
                    label.addClickListener(this);
                    e.setControl(label);
                }
            }
        }
    }

}
