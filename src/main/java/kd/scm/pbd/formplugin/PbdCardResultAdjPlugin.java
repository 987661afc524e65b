/*
 * Shows and adjusts one indicator's monitor result on a card. The result-plus-indicator JSON
 * passed in by the opener is kept in the page cache, and showCard and fillCard parse it. They pick
 * the detail whose indicator matches the card's first indicator and fill the reason, level combo
 * and confirmation fields. On adjust, beforeDoOperation demands a reason. afterDoOperation then
 * writes the new level, reason, user and time into that detail, re-caches the JSON, redraws the
 * card, saves the change into the pbd_monitor_result bill and asks a pbd_monitor_res_display
 * parent to reload.
 */
package kd.scm.pbd.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.pbd.business.card.model.PbdCardOptionData;
import kd.scm.pbd.business.monitor.builder.PbdMonitorModelBuilder;
import kd.scm.pbd.business.monitor.model.PbdCheckItemDisplayInfo;
import kd.scm.pbd.business.monitor.model.PbdCheckResultDetailDisplayInfo;
import kd.scm.pbd.business.monitor.model.PbdCheckResultDisplayInfo;

/**
 * 监控结果调整明细
 */
public class PbdCardResultAdjPlugin extends PbdCardPlugin {
    private static final Log log = LogFactory.getLog(PbdCardResultAdjPlugin.class);
    //自定义传参
    public static final String CUSTOM_DISPLAY_DATA = "customDisplayData";
    // 页面缓存键：显示数据
    protected static final String CACHE_DISPLAY_DATA = "cacheDisplayData";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //监控结果 + 指标都传过来的
        String checkResultItemDisplayInfoJson = (String) this.getView().getFormShowParameter().getCustomParam(CUSTOM_DISPLAY_DATA);
        // Cached because getCheckItemDisplayInfo reads the JSON only from the page cache, never
        // from the show parameter; afterDoOperation later overwrites this key with the adjusted
        // model.
        this.getPageCache().put(CACHE_DISPLAY_DATA, checkResultItemDisplayInfoJson);
    }

    @Override
    protected void showCard() {
        PbdCheckItemDisplayInfo checkResultItemDisplayInfo = getCheckItemDisplayInfo();
        // Nothing is drawn when the cache holds no JSON, for example when no customDisplayData was
        // passed.
        if (checkResultItemDisplayInfo != null) {
            fillCard(checkResultItemDisplayInfo);
        }
    }

    private PbdCheckItemDisplayInfo getCheckItemDisplayInfo() {
        String checkItemDisplayInfoJson = this.getPageCache().get(CACHE_DISPLAY_DATA);
        // A blank or missing cache value yields null, which both callers treat as nothing to show
        // or adjust.
        if (StringUtils.isNotBlank(checkItemDisplayInfoJson)) {
            return PbdMonitorModelBuilder.parseCheckItemDisplayInfo(checkItemDisplayInfoJson);
        }
        return null;
    }

    /**
     * 填充卡片
     *
     * @param checkItemDisplayInfo 检查结果项显示信息
     */
    private void fillCard(PbdCheckItemDisplayInfo checkItemDisplayInfo) {
        //明细
        PbdCheckResultDetailDisplayInfo checkResultDetailDisplayInfo = getCheckResultDetailDisplayInfo(checkItemDisplayInfo);
        // When no detail matches the card's first indicator, all fields are left as they are and
        // the combo is not filled either.
        if (checkResultDetailDisplayInfo == null) {
            return;
        }
        getModel().setValue("reason",checkResultDetailDisplayInfo.getConfirmReason());
        // The combo value is the level id as a string, matching the ComboItem values that
        // fillCombo builds from check result ids.
        getModel().setValue("combo",String.valueOf(checkResultDetailDisplayInfo.getIndicatorLevelId()));
        getModel().setValue("confirmuser",checkResultDetailDisplayInfo.getConfirmUserId());
        getModel().setValue("confirmtime",checkResultDetailDisplayInfo.getConfirmTime());
        getModel().setValue("confirmreason",checkResultDetailDisplayInfo.getConfirmReason());
        // edit is true only while the detail has no confirm reason yet; the edit operation in
        // afterDoOperation turns it on again.
        getModel().setValue("edit",StringUtils.isBlank(checkResultDetailDisplayInfo.getConfirmReason()));
        // Combo items are replaced after the value is set, using the result list of the same
        // model.
        fillCombo(checkItemDisplayInfo);
    }

    /**
     * 取与当前卡片第一个指标对应的检查结果明细
     *
     * @param checkItemDisplayInfo 检查结果项显示信息
     * @return 匹配的明细，无则返回 null
     */
    private PbdCheckResultDetailDisplayInfo getCheckResultDetailDisplayInfo(PbdCheckItemDisplayInfo checkItemDisplayInfo) {
        PbdCardOptionData cardOptionData = getCardOptionData();
        for (PbdCheckResultDetailDisplayInfo checkResultDetailDisplayInfo : checkItemDisplayInfo.getCheckResultDetailDisplayInfoList()) {
            // Only the card's first indicator is compared, and the first matching detail wins;
            // with an empty indicator list nothing matches and null is returned.
            if (!cardOptionData.getIndicatorList().isEmpty() && Objects.equals(checkResultDetailDisplayInfo.getIndicatorId(), cardOptionData.getIndicatorList().get(0).getId())) {
                return checkResultDetailDisplayInfo;
            }
        }

        return null;
    }

    private void fillCombo(PbdCheckItemDisplayInfo checkItemDisplayInfo) {
        ComboEdit combo = this.getControl("combo");
        List<ComboItem> comboItems = new ArrayList<>(checkItemDisplayInfo.getResultComboList().size());
        for (PbdCheckResultDisplayInfo checkResultDisplayInfo : checkItemDisplayInfo.getResultComboList()) {
            // Each item shows the result name and carries the result id as text, so id 5 becomes
            // value "5".
            ComboItem comboItem = new ComboItem(new LocaleString(checkResultDisplayInfo.getCheckResultName()), String.valueOf(checkResultDisplayInfo.getCheckResultId()));
            comboItems.add(comboItem);
        }
        combo.setComboItems(comboItems);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate op = (AbstractOperate) args.getSource();
        // Only adjust is guarded: a blank reason shows a tip and cancels the operation.
        if ("adjust".equals(op.getOperateKey())) {
            if (StringUtils.isBlank(getModel().getValue("reason"))){
                this.getView().showTipNotification(
                        ResManager.loadKDString("请填写调整说明。", "PbdCardThresholdPlugin_0",
                                "scm-pbd-formplugin",
                                new Object[]{}));
                args.setCancel(true);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        if ("adjust".equals(afterDoOperationEventArgs.getOperateKey())) {
            // The model is rebuilt from the cache rather than from the form, so the update applies
            // to the same JSON the card was filled from.
            PbdCheckItemDisplayInfo checkResultItemDisplayInfo = getCheckItemDisplayInfo();
            if (checkResultItemDisplayInfo != null) {
                PbdCheckResultDetailDisplayInfo checkResultDetailDisplayInfo = getCheckResultDetailDisplayInfo(checkResultItemDisplayInfo);
                if (checkResultDetailDisplayInfo == null) {
                    return;
                }

                String confirmReason = (String) getModel().getValue("reason");
                long confirmUserId = RequestContext.get().getCurrUserId();
                Date confirmTime = new Date();
                // The combo holds the chosen result id as text and is parsed as a long, so it must
                // hold a numeric id here.
                Long confirmResultId = Long.valueOf((String) getModel().getValue("combo"));
                // The stored reason is three lines joined by a newline: the typed reason, the
                // current user's id and the time as yyyy-MM-dd HH:mm:ss. For user 42 that is the
                // text, then "42", then the time.
                String reason = StringUtils.join(Arrays.asList(confirmReason,
                        String.valueOf(confirmUserId),
                        DateUtil.date2strByLocalDateTime(confirmTime, "yyyy-MM-dd HH:mm:ss")).toArray(), "\n");
                checkResultDetailDisplayInfo.setReason(reason);
                checkResultDetailDisplayInfo.setConfirmTime(confirmTime);
                checkResultDetailDisplayInfo.setConfirmUserId(confirmUserId);
                // Name, id and color of the chosen result are copied into the detail; if no result
                // id equals the combo value, the previous level stays.
                for (PbdCheckResultDisplayInfo checkResultDisplayInfo : checkResultItemDisplayInfo.getResultComboList()) {
                    if(checkResultDisplayInfo.getCheckResultId().equals(confirmResultId)){
                        checkResultDetailDisplayInfo.setIndicatorLevelName(checkResultDisplayInfo.getCheckResultName());
                        checkResultDetailDisplayInfo.setIndicatorLevelId(checkResultDisplayInfo.getCheckResultId());
                        checkResultDetailDisplayInfo.setIndicatorLevelColor(checkResultDisplayInfo.getDisplayColor());
                    }
                }
                // confirmReason keeps the plain typed text while reason keeps the three-line form;
                // fillCard reads the plain one back into both reason and confirmreason.
                checkResultDetailDisplayInfo.setConfirmReason(confirmReason);
                // The cache is rewritten before fillCard so that later reads of the cache see the
                // adjusted detail.
                this.getPageCache().put(CACHE_DISPLAY_DATA, JSONObject.toJSONString(checkResultItemDisplayInfo));
                //刷新页面显示
                fillCard(checkResultItemDisplayInfo);
                getView().updateView();
                //更新监控结果单中
                DynamicObject monitorResultDyn = BusinessDataServiceHelper.loadSingle(checkResultItemDisplayInfo.getMonitorResultId(), "pbd_monitor_result");
                if (monitorResultDyn != null) {
                    DynamicObjectCollection entryCol = monitorResultDyn.getDynamicObjectCollection("entryentity");
                    if (!entryCol.isEmpty()) {
                        for (DynamicObject entry : entryCol) {
                            DynamicObjectCollection detailEntryCol = entry.getDynamicObjectCollection("subentryentity");
                            for (DynamicObject detailEntry : detailEntryCol) {
                                // Sub-entries are matched by indicator id. The break ends only the
                                // inner loop, so every entry is searched and each entry can get
                                // one update.
                                if (detailEntry.getLong("indicator_id") == checkResultDetailDisplayInfo.getIndicatorId()) {
                                    detailEntry.set("indicatorreason", reason);
                                    detailEntry.set("cindicatorlevel_id", confirmResultId);
                                    break;
                                }
                            }
                        }
                        log.info("调整结果更新");
                        // The bill is saved whenever it has at least one entry, even if no
                        // sub-entry matched.
                        SaveServiceHelper.update(monitorResultDyn);
                        //刷新结果展示独立页面
                        if (getView().getParentView() != null && StringUtils.equals(getView().getParentView().getFormShowParameter().getFormId(), "pbd_monitor_res_display")) {
                            getView().getParentView().invokeOperation("showcheckresultdisplayinfo");
                            getView().sendFormAction(getView().getParentView());
                        }
                    }
                }

            }
        }

        // The edit operation only turns the edit flag back on and does not touch the cached data.
        if ("edit".equals(afterDoOperationEventArgs.getOperateKey())) {
            getModel().setValue("edit",true);
        }
    }

}
