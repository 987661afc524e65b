package kd.scm.pbd.business.monitor.builder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pbd.business.monitor.model.PbdCheckItem;
import kd.scm.pbd.business.monitor.model.PbdCheckItemIndicator;
import kd.scm.pbd.business.monitor.model.PbdCheckRule;

/**
 * Builds the monitor model from stored data: check items from pbd_checkitem data.
 */
public class PbdMonitorModelBuilder {

    /** The check item of a stored pbd_checkitem id; null when there is none. */
    public static PbdCheckItem getCheckItemById(Long checkItemId) {
        DynamicObject checkItemDyn = checkItemId == null ? null : BusinessDataServiceHelper.loadSingle(checkItemId, "pbd_checkitem");
        return checkItemDyn == null ? null : getCheckItemByDyn(checkItemDyn);
    }

    /** The check item of pbd_checkitem data: its head, indicator rows with their score standards, and check rules. */
    public static PbdCheckItem getCheckItemByDyn(DynamicObject checkItemDyn) {
        PbdCheckItem checkItem = new PbdCheckItem();
        checkItem.setId(checkItemDyn.getLong("id"));
        checkItem.setNumber(checkItemDyn.getString("number"));
        checkItem.setName(checkItemDyn.getString("name"));
        checkItem.setType(checkItemDyn.getString("type"));
        checkItem.setAssessmentMethod(checkItemDyn.getString("assessmentmethod"));
        checkItem.setDimId(idOf(checkItemDyn.getDynamicObject("dim")));
        checkItem.setRiskLevelScoreId(idOf(checkItemDyn.getDynamicObject("risklevelscore")));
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
                PbdCheckRule scoreStandard = getCheckRule(subRow, "1");
                scoreStandard.setItemScore(subRow.getBigDecimal("itemscore"));
                scoreStandard.setVeto(subRow.getBoolean("veto"));
                indicator.getScoreStandards().add(scoreStandard);
            }
            checkItem.getIndicators().add(indicator);
        }
        for (DynamicObject row : checkItemDyn.getDynamicObjectCollection("checkentry")) {
            checkItem.getCheckRules().add(getCheckRule(row, ""));
        }
        return checkItem;
    }

    /** A condition row: its fields are bizobject, filtercondition, its _tag and checkresult, with the suffix. */
    private static PbdCheckRule getCheckRule(DynamicObject row, String suffix) {
        PbdCheckRule rule = new PbdCheckRule();
        DynamicObject bizObject = row.getDynamicObject("bizobject" + suffix);
        rule.setBizObject(bizObject == null ? null : bizObject.getString("number"));
        rule.setFilterCondition(row.getString("filtercondition" + suffix + "_tag"));
        rule.setFilterConditionDesc(row.getString("filtercondition" + suffix));
        DynamicObject checkResult = row.getDynamicObject("checkresult" + suffix);
        rule.setCheckResultId(idOf(checkResult));
        rule.setCheckResultName(checkResult == null ? null : checkResult.getString("name"));
        return rule;
    }

    private static Long idOf(DynamicObject dyn) {
        return dyn == null ? null : dyn.getLong("id");
    }
}
