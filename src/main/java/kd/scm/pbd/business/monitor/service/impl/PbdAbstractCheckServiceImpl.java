package kd.scm.pbd.business.monitor.service.impl;

import java.math.BigDecimal;
import java.math.MathContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pbd.business.indicator.model.PbdCheckInput;
import kd.scm.pbd.business.monitor.PbdMonitorSchemeHelper;
import kd.scm.pbd.business.monitor.model.PbdAssessmentMethodEnum;
import kd.scm.pbd.business.monitor.model.PbdCheckItem;
import kd.scm.pbd.business.monitor.model.PbdCheckItemIndicator;
import kd.scm.pbd.business.monitor.model.PbdCheckItemResult;
import kd.scm.pbd.business.monitor.model.PbdCheckRule;
import kd.scm.pbd.business.monitor.service.PbdCheckService;

/**
 * The assessment common to the check types, which differ only in how a condition is tested. Rule
 * combination: the result of the first check rule that holds. Otherwise each scored indicator
 * takes the score of its first score standard that holds: weighted (weight in percent) and added
 * up, or taken off 100 for total deduction; the score's level in the risk level score scheme is
 * the result, unless a veto standard held, whose result stands.
 */
public abstract class PbdAbstractCheckServiceImpl implements PbdCheckService {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    @Override
    public PbdCheckItemResult check(PbdCheckItem checkItem, PbdCheckInput checkInput) {
        PbdCheckItemResult result = new PbdCheckItemResult();
        result.setCheckItemId(checkItem.getId());
        result.setCheckItemName(checkItem.getName());
        result.setTargetFormId(checkInput.getTargetFormId());
        result.setTargetId(checkInput.getTargetObj().get("id"));
        if (PbdAssessmentMethodEnum.RULE_COMBINATION.getVal().equals(checkItem.getAssessmentMethod())) {
            for (PbdCheckRule rule : checkItem.getCheckRules()) {
                if (applies(checkItem, rule, checkInput)) {
                    result.getHitConditions().add(rule.getFilterConditionDesc());
                    if (result.getCheckResultId() == null) {
                        setCheckResult(result, rule.getCheckResultId(), rule.getCheckResultName());
                    }
                }
            }
            return result;
        }
        boolean deduction = PbdAssessmentMethodEnum.TOTAL_DEDUCTION.getVal().equals(checkItem.getAssessmentMethod());
        BigDecimal score = deduction ? HUNDRED : BigDecimal.ZERO;
        for (PbdCheckItemIndicator indicator : checkItem.getIndicators()) {
            for (PbdCheckRule standard : indicator.isScore() ? indicator.getScoreStandards() : new java.util.ArrayList<PbdCheckRule>()) {
                if (!applies(checkItem, standard, checkInput)) {
                    continue;
                }
                result.getHitConditions().add(indicator.getIndicatorNumber() + ": " + standard.getFilterConditionDesc());
                BigDecimal itemScore = standard.getItemScore() == null ? BigDecimal.ZERO : standard.getItemScore();
                BigDecimal weight = indicator.getWeight() == null ? BigDecimal.ZERO : indicator.getWeight();
                score = deduction ? score.subtract(itemScore) : score.add(itemScore.multiply(weight).divide(HUNDRED, MathContext.DECIMAL64));
                if (standard.isVeto() && !result.isVeto()) {
                    result.setVeto(true);
                    setCheckResult(result, standard.getCheckResultId(), standard.getCheckResultName());
                }
                break;
            }
        }
        result.setScore(score);
        if (!result.isVeto() && checkItem.getRiskLevelScoreId() != null) {
            DynamicObject level = PbdMonitorSchemeHelper.getDynamicObjectResult(checkItem.getRiskLevelScoreId(), score);
            if (level != null) {
                setCheckResult(result, level.getLong("id"), level.getString("name"));
            }
        }
        return result;
    }

    /** A condition applies when it is given, is on the target's business object (or on none) and holds. */
    private boolean applies(PbdCheckItem checkItem, PbdCheckRule rule, PbdCheckInput checkInput) {
        return StringUtils.isNotBlank(rule.getFilterCondition())
                && (rule.getBizObject() == null || rule.getBizObject().equals(checkInput.getTargetFormId()))
                && holds(checkItem, rule.getFilterCondition(), checkInput);
    }

    /** Whether the condition (JSON) holds for the target record. */
    protected abstract boolean holds(PbdCheckItem checkItem, String condition, PbdCheckInput checkInput);

    private static void setCheckResult(PbdCheckItemResult result, Long checkResultId, String checkResultName) {
        result.setCheckResultId(checkResultId);
        result.setCheckResultName(checkResultName);
    }
}
