/*
 * Turns stored check items and monitor results into plain model objects for cards, and turns those
 * objects to and from JSON. getMonitorResDisplayModelByResultId loads one result and builds its
 * head card. It loads the risk levels once, then for each result row of the chosen dimension value
 * calls getCheckItemDisplayInfo, which loads that row's check item through getCheckItemById and
 * getCheckItemByDyn. getMonitorResSwitchInfo takes an already built model and groups the results
 * it can switch to, and getCardOptionDatasByCheckItemDisplayInfo turns one built item's card
 * component ids into option data. Every method is static and keeps no state between calls.
 */
package kd.scm.pbd.business.monitor.builder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pbd.business.card.PbdCardUtil;
import kd.scm.pbd.business.card.builder.PbdCardModelBuilder;
import kd.scm.pbd.business.card.model.PbdCardComp;
import kd.scm.pbd.business.card.model.PbdCardOptionData;
import kd.scm.pbd.business.card.model.PbdCardParseInput;
import kd.scm.pbd.business.monitor.model.PbdCheckItem;
import kd.scm.pbd.business.monitor.model.PbdCheckItemDisplayInfo;
import kd.scm.pbd.business.monitor.model.PbdCheckItemIndicator;
import kd.scm.pbd.business.monitor.model.PbdCheckResultDetailDisplayInfo;
import kd.scm.pbd.business.monitor.model.PbdCheckResultDisplayInfo;
import kd.scm.pbd.business.monitor.model.PbdCheckRule;
import kd.scm.pbd.business.monitor.model.PbdHeadCompDisplayInfo;
import kd.scm.pbd.business.monitor.model.PbdMonitorResDisplayModel;
import kd.scm.pbd.business.monitor.model.PbdMonitorResSwitchInfo;

/**
 * Builds the monitor model from stored data: check items from pbd_check_item data, and the display
 * model of a monitor result from pbd_monitor_result with its scheme, check items and risk levels
 * (bd_evagrade, whose "color" is the level's colour).
 */
public class PbdMonitorModelBuilder {

    /** The check item of a stored pbd_check_item id; null when there is none. */
    public static PbdCheckItem getCheckItemById(Long checkItemId) {
        // A null id skips the load, and a load that finds nothing also gives null, so callers get
        // null in both cases.
        DynamicObject checkItemDyn = checkItemId == null ? null : BusinessDataServiceHelper.loadSingle(checkItemId, "pbd_check_item");
        return checkItemDyn == null ? null : getCheckItemByDyn(checkItemDyn);
    }

    /** The check item of pbd_check_item data: its head, indicator rows with their score standards, and check rules. */
    public static PbdCheckItem getCheckItemByDyn(DynamicObject checkItemDyn) {
        PbdCheckItem checkItem = new PbdCheckItem();
        checkItem.setId(checkItemDyn.getLong("id"));
        checkItem.setNumber(checkItemDyn.getString("number"));
        checkItem.setName(checkItemDyn.getString("name"));
        checkItem.setType(checkItemDyn.getString("type"));
        checkItem.setAssessmentMethod(checkItemDyn.getString("assessmentmethod"));
        // Dimension and risk level score scheme are base data references; idOf leaves them null
        // when the reference is empty instead of failing.
        checkItem.setDimId(idOf(checkItemDyn.getDynamicObject("dim")));
        checkItem.setRiskLevelScoreId(idOf(checkItemDyn.getDynamicObject("risklevelscore")));
        // Indicator rows with no indicator chosen are skipped together with their score standards,
        // so the indicator list can be shorter than the entry.
        for (DynamicObject row : checkItemDyn.getDynamicObjectCollection("entryentity")) {
            DynamicObject indicatorDyn = row.getDynamicObject("indicator");
            if (indicatorDyn == null) {
                continue;
            }
            PbdCheckItemIndicator indicator = new PbdCheckItemIndicator();
            indicator.setIndicatorId(indicatorDyn.getLong("id"));
            indicator.setIndicatorNumber(indicatorDyn.getString("number"));
            indicator.setScore(row.getBoolean("isscore"));
            indicator.setWeight(row.getBigDecimal("weight"));
            for (DynamicObject subRow : row.getDynamicObjectCollection("subentryentity")) {
                // Score standards sit in the sub entry under fields named with the suffix 1
                // (bizobject1, filtercondition1, checkresult1), while check rules on checkentry
                // use the bare names; only the standards carry an item score and a veto flag.
                PbdCheckRule scoreStandard = getCheckRule(subRow, "1");
                scoreStandard.setItemScore(subRow.getBigDecimal("itemscore"));
                scoreStandard.setVeto(subRow.getBoolean("veto"));
                indicator.getScoreStandards().add(scoreStandard);
            }
            checkItem.getIndicators().add(indicator);
        }
        // Check rules keep the order of the checkentry rows, and getCheckItemDisplayInfo depends
        // on that order when it picks the trigger condition.
        for (DynamicObject row : checkItemDyn.getDynamicObjectCollection("checkentry")) {
            checkItem.getCheckRules().add(getCheckRule(row, ""));
        }
        return checkItem;
    }

    /** A condition row: its fields are bizobject, filtercondition, its _tag and checkresult, with the suffix. */
    private static PbdCheckRule getCheckRule(DynamicObject row, String suffix) {
        PbdCheckRule rule = new PbdCheckRule();
        // The business object is kept by its number, not by its id.
        DynamicObject bizObject = row.getDynamicObject("bizobject" + suffix);
        rule.setBizObject(bizObject == null ? null : bizObject.getString("number"));
        rule.setFilterCondition(row.getString("filtercondition" + suffix + "_tag"));
        rule.setFilterConditionDesc(row.getString("filtercondition" + suffix));
        DynamicObject checkResult = row.getDynamicObject("checkresult" + suffix);
        rule.setCheckResultId(idOf(checkResult));
        rule.setCheckResultName(checkResult == null ? null : checkResult.getString("name"));
        return rule;
    }

    /**
     * Shared null-safe id reader for base data references: an empty reference gives null rather
     * than an exception.
     */
    private static Long idOf(DynamicObject dyn) {
        return dyn == null ? null : dyn.getLong("id");
    }

    /**
     * The display model of a stored monitor result for a dimension value (the first row's when none
     * is given): its scheme, target, head card and risk level, and one check item per result row of
     * that value, with the check results they came to counted; null when there is no such result.
     */
    public static PbdMonitorResDisplayModel getMonitorResDisplayModelByResultId(Long monitorResultId, Object dimValueId) {
        // An id with no stored result returns null before anything else is loaded.
        DynamicObject resultDyn = BusinessDataServiceHelper.loadSingle(monitorResultId, "pbd_monitor_result");
        if (resultDyn == null) {
            return null;
        }
        PbdMonitorResDisplayModel model = new PbdMonitorResDisplayModel();
        model.setMonitorResultId(monitorResultId);
        // The update time shown is the result's creation time.
        model.setTargetBillId(resultDyn.getLong("targetid"));
        model.setUpdateTime(resultDyn.getDate("createtime"));
        DynamicObject scheme = resultDyn.getDynamicObject("monitorscheme");
        PbdHeadCompDisplayInfo headCard = new PbdHeadCompDisplayInfo();
        // The head card shows only when the result has a scheme and that scheme names a head card
        // component; with no scheme the card id, scheme fields and target form all stay null.
        headCard.setHeadCardShow(scheme != null && scheme.getDynamicObject("headcardcomp") != null);
        if (scheme != null) {
            model.setMonitorSchemeId(scheme.getLong("id"));
            model.setMonitorSchemeName(scheme.getString("name"));
            model.setDimId(idOf(scheme.getDynamicObject("dim")));
            DynamicObject bizObject = scheme.getDynamicObject("bizobject");
            model.setTargetFormId(bizObject == null ? null : bizObject.getString("number"));
            headCard.setHeadCardCompId(idOf(scheme.getDynamicObject("headcardcomp")));
        }
        // The head card takes the overall risk level's name and colour; a result without a level
        // leaves both null.
        PbdCheckResultDisplayInfo riskLevel = getCheckResultDisplayInfo(resultDyn.getDynamicObject("risklevel"));
        headCard.setMonitorResultName(riskLevel == null ? null : riskLevel.getCheckResultName());
        headCard.setMonitorResultColor(riskLevel == null ? null : riskLevel.getDisplayColor());
        model.setHeadCardCompData(headCard);
        List<PbdCheckResultDisplayInfo> levels = new ArrayList<>();
        // Every risk level is loaded once with an empty filter, and the same list object is handed
        // to each row as the results it may be adjusted to.
        for (DynamicObject level : BusinessDataServiceHelper.load("bd_evagrade", "id,name,color", new QFilter[0])) {
            levels.add(getCheckResultDisplayInfo(level));
        }
        // Keyed by check result id in first-seen order, so the summary lists results in the order
        // the rows first reach them.
        Map<Long, PbdCheckResultDisplayInfo> counted = new LinkedHashMap<>();
        for (DynamicObject row : resultDyn.getDynamicObjectCollection("entryentity")) {
            String rowDimValueId = row.getString("dimvalueid");
            // The dimension value is fixed by the first row: the given value as a string when it
            // is not blank, else that row's own value. Example: with no value given and rows for
            // values A, B, A, the model takes A and only the two A rows are built. If the first
            // row's value is blank, the choice stays open and the next row picks again.
            if (StringUtils.isBlank(model.getDimValueId())) {
                model.setDimValueId(dimValueId == null || StringUtils.isBlank(String.valueOf(dimValueId)) ? rowDimValueId : String.valueOf(dimValueId));
            }
            if (!Objects.equals(model.getDimValueId(), rowDimValueId)) {
                continue;
            }
            // Each kept row overwrites the name, so the last kept row's name remains.
            model.setDimValueName(row.getString("dimvalue"));
            PbdCheckItemDisplayInfo checkItemDisplayInfo = getCheckItemDisplayInfo(monitorResultId, scheme, row, levels);
            model.getCheckItemDisplayInfos().add(checkItemDisplayInfo);
            PbdCheckResultDisplayInfo result = checkItemDisplayInfo.getResultDisplayInfo();
            if (result != null) {
                // The result is copied through a JSON round trip before counting, so the count
                // rises on the summary's copy and not on the object the item displays. Example:
                // rows ending red, red, green give a red entry with two added and a green entry
                // with one added.
                PbdCheckResultDisplayInfo counter = counted.computeIfAbsent(result.getCheckResultId(),
                        id -> JSON.parseObject(JSON.toJSONString(result), PbdCheckResultDisplayInfo.class));
                counter.setCount(counter.getCount() + 1);
            }
        }
        // Rows with no result add no summary entry.
        model.getCheckResultDisplayInfoList().addAll(counted.values());
        return model;
    }

    /**
     * A result row as its card shows it: the result it was adjusted to, else the one it came to;
     * the check rule that comes to that result (else the first) as its trigger condition; the
     * adjustment, stored as three lines (reason, user id, time); the card components the scheme
     * gives the check item; and the rows of its indicators, those with a level counting as abnormal.
     */
    private static PbdCheckItemDisplayInfo getCheckItemDisplayInfo(Long monitorResultId, DynamicObject scheme, DynamicObject row,
            List<PbdCheckResultDisplayInfo> levels) {
        PbdCheckItemDisplayInfo info = new PbdCheckItemDisplayInfo();
        info.setMonitorResultId(monitorResultId);
        // Each row loads its check item separately through getCheckItemById; a row whose check
        // item is missing gets no name, type or trigger condition.
        info.setCheckItemId(idOf(row.getDynamicObject("checkitem")));
        info.setItemScore(row.getBigDecimal("itemscore"));
        DynamicObject confirmResult = row.getDynamicObject("confirmresult");
        // An adjusted result in confirmresult takes precedence over the computed checkresult.
        info.setResultDisplayInfo(getCheckResultDisplayInfo(confirmResult != null ? confirmResult : row.getDynamicObject("checkresult")));
        info.setResultComboList(levels);
        PbdCheckItem checkItem = getCheckItemById(info.getCheckItemId());
        if (checkItem != null) {
            info.setCheckItemName(checkItem.getName());
            info.setCheckItemType(checkItem.getType());
            for (PbdCheckRule rule : checkItem.getCheckRules()) {
                // A rule is taken while the held condition is still null, and any later rule that
                // comes to the shown result overwrites it, so the last matching rule wins.
                // Example: with rules A to result 1, B to 2 and C to 2, and a shown result of 2, A
                // is taken first, then B, then C, leaving C.
                if (info.getFilterConditionJson() == null || info.getResultDisplayInfo() != null
                        && Objects.equals(rule.getCheckResultId(), info.getResultDisplayInfo().getCheckResultId())) {
                    info.setFilterConditionDesc(rule.getFilterConditionDesc());
                    info.setFilterConditionJson(rule.getFilterCondition());
                }
            }
        }
        info.setReason(row.getString("reason"));
        // The reason text splits on line breaks into adjusted reason, user id and time. A blank
        // reason leaves all three null, and a single line sets only the reason. The second line
        // must be a decimal number, or Long.valueOf throws.
        String[] reason = StringUtils.isBlank(info.getReason()) ? new String[0] : info.getReason().split("\n");
        info.setConfirmReason(reason.length > 0 ? reason[0] : null);
        info.setConfirmUserId(reason.length > 1 ? Long.valueOf(reason[1]) : null);
        try {
            // The third line is read as yyyy-MM-dd HH:mm:ss; a parse failure only clears the time
            // and does not stop the row.
            info.setConfirmTime(reason.length > 2 ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(reason[2]) : null);
        } catch (ParseException e) {
            info.setConfirmTime(null);
        }
        // Card components come from every scheme row that names this check item and are appended
        // in row order; with no scheme the list stays empty.
        for (DynamicObject schemeRow : scheme == null ? new ArrayList<DynamicObject>() : scheme.getDynamicObjectCollection("entryentity")) {
            if (Objects.equals(idOf(schemeRow.getDynamicObject("checkitem")), info.getCheckItemId())) {
                for (DynamicObject cardComp : schemeRow.getDynamicObjectCollection("cardcomponent")) {
                    info.getCardCompIds().add(cardComp.getLong("fbasedataid_id"));
                }
            }
        }
        // One detail is built for each indicator sub row, in stored order.
        for (DynamicObject subRow : row.getDynamicObjectCollection("subentryentity")) {
            PbdCheckResultDetailDisplayInfo detail = new PbdCheckResultDetailDisplayInfo();
            DynamicObject indicator = subRow.getDynamicObject("indicator");
            detail.setIndicatorId(idOf(indicator));
            detail.setIndicatorName(indicator == null ? null : indicator.getString("name"));
            detail.getIndicatorResult().setIndicatorNumber(indicator == null ? null : indicator.getString("number"));
            detail.getIndicatorResult().setIndicatorName(detail.getIndicatorName());
            detail.getIndicatorResult().setResult(subRow.getBigDecimal("indicatorresult"));
            detail.getIndicatorResult().setResultSuffix(subRow.getString("resultsuffix"));
            DynamicObject confirmLevel = subRow.getDynamicObject("cindicatorlevel");
            // An adjusted level in cindicatorlevel takes precedence over the computed
            // indicatorlevel, as with the item result.
            PbdCheckResultDisplayInfo level = getCheckResultDisplayInfo(confirmLevel != null ? confirmLevel : subRow.getDynamicObject("indicatorlevel"));
            if (level != null) {
                detail.setIndicatorLevelId(level.getCheckResultId());
                detail.setIndicatorLevelName(level.getCheckResultName());
                detail.setIndicatorLevelColor(level.getDisplayColor());
                // Every sub row with any level, adjusted or computed, counts as abnormal; rows
                // without a level add nothing.
                info.setAbnormalCount(info.getAbnormalCount() + 1);
            }
            detail.setReason(subRow.getString("indicatorreason"));
            // Indicator reasons use the same line layout, but only the reason and user id are
            // read; no time is parsed here.
            String[] indicatorReason = StringUtils.isBlank(detail.getReason()) ? new String[0] : detail.getReason().split("\n");
            detail.setConfirmReason(indicatorReason.length > 0 ? indicatorReason[0] : null);
            detail.setConfirmUserId(indicatorReason.length > 1 ? Long.valueOf(indicatorReason[1]) : null);
            detail.setShowMsg(subRow.getString("showmsg"));
            info.getCheckResultDetailDisplayInfoList().add(detail);
        }
        return info;
    }

    /**
     * Reads the id, name and color of a level or result reference such as a bd_evagrade row. Null
     * in gives null out, which callers treat as no result.
     */
    private static PbdCheckResultDisplayInfo getCheckResultDisplayInfo(DynamicObject level) {
        if (level == null) {
            return null;
        }
        PbdCheckResultDisplayInfo info = new PbdCheckResultDisplayInfo();
        info.setCheckResultId(level.getLong("id"));
        info.setCheckResultName(level.getString("name"));
        info.setDisplayColor(level.getString("color"));
        return info;
    }

    /** The stored results by their scheme and its dimension, with the model's scheme, dimension and value chosen. */
    public static PbdMonitorResSwitchInfo getMonitorResSwitchInfo(PbdMonitorResDisplayModel model, List<Long> monitorResultIds) {
        PbdMonitorResSwitchInfo switchInfo = new PbdMonitorResSwitchInfo();
        for (Object monitorResultId : monitorResultIds) {
            DynamicObject resultDyn = BusinessDataServiceHelper.loadSingle(monitorResultId, "pbd_monitor_result");
            // Ids that load nothing, and results without a scheme, are skipped.
            DynamicObject scheme = resultDyn == null ? null : resultDyn.getDynamicObject("monitorscheme");
            if (scheme != null) {
                Long dimId = idOf(scheme.getDynamicObject("dim"));
                // Grouped by scheme id, then by dimension id, with 0 used as the key when the
                // scheme has no dimension. A later result with the same scheme and dimension
                // replaces the earlier id.
                switchInfo.getSchemeId2DimId2ResultIdMap().computeIfAbsent(scheme.getLong("id"), id -> new LinkedHashMap<>())
                        .put(dimId == null ? 0L : dimId, resultDyn.getLong("id"));
            }
        }
        // The current selection is copied from the model as it is, so the model must be built
        // before this call.
        switchInfo.setCurrentMonitorSchemeId(model.getMonitorSchemeId());
        switchInfo.setCurrentDimId(model.getDimId());
        switchInfo.setCurrentDimValueId(model.getDimValueId());
        return switchInfo;
    }

    /** The option data of each card component of the check item, by card component id. */
    public static Map<Long, PbdCardOptionData> getCardOptionDatasByCheckItemDisplayInfo(PbdCheckItemDisplayInfo checkItemDisplayInfo) {
        Map<Long, PbdCardOptionData> optionDatas = new LinkedHashMap<>();
        PbdCardParseInput parseInput = new PbdCardParseInput();
        // Both the option and the chart data are requested for every card.
        parseInput.setOutputOption(true);
        parseInput.setOutputChartData(true);
        // A null item gives an empty map. Entries are keyed by component id, so a repeated id
        // keeps a single entry.
        for (PbdCardComp cardComp : PbdCardModelBuilder.getCardComps(checkItemDisplayInfo == null ? new ArrayList<>() : checkItemDisplayInfo.getCardCompIds())) {
            optionDatas.put(cardComp.getCardCompId(), PbdCardUtil.parseCardComp(cardComp, parseInput));
        }
        return optionDatas;
    }

    /**
     * fastjson writes the model through its getters, and parseMonitorResDisplayModel reads it back
     * through its setters.
     */
    public static String monitorResDisplayModel2Json(PbdMonitorResDisplayModel model) {
        return JSON.toJSONString(model);
    }

    public static PbdMonitorResDisplayModel parseMonitorResDisplayModel(String json) {
        return JSON.parseObject(json, PbdMonitorResDisplayModel.class);
    }

    /**
     * Same round trip for a single check item, used to pass one card's data on its own.
     */
    public static String checkItemDisplayInfo2Json(PbdCheckItemDisplayInfo checkItemDisplayInfo) {
        return JSON.toJSONString(checkItemDisplayInfo);
    }

    public static PbdCheckItemDisplayInfo parseCheckItemDisplayInfo(String json) {
        return JSON.parseObject(json, PbdCheckItemDisplayInfo.class);
    }
}
