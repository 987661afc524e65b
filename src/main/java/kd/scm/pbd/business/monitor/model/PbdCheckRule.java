package kd.scm.pbd.business.monitor.model;

import java.math.BigDecimal;

/**
 * A condition of a check item with what it gives when it holds: a check rule (checkentry) or a
 * score standard of an indicator (subentryentity). The condition is a filter condition on the
 * business object (threshold check) or a formula (indicator check), as JSON.
 */
public class PbdCheckRule {

    private String bizObject;
    private String filterCondition;
    private String filterConditionDesc;
    private Long checkResultId;
    private String checkResultName;
    private BigDecimal itemScore;
    private boolean veto;

    public String getBizObject() {
        return bizObject;
    }

    public void setBizObject(String bizObject) {
        this.bizObject = bizObject;
    }

    public String getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(String filterCondition) {
        this.filterCondition = filterCondition;
    }

    public String getFilterConditionDesc() {
        return filterConditionDesc;
    }

    public void setFilterConditionDesc(String filterConditionDesc) {
        this.filterConditionDesc = filterConditionDesc;
    }

    public Long getCheckResultId() {
        return checkResultId;
    }

    public void setCheckResultId(Long checkResultId) {
        this.checkResultId = checkResultId;
    }

    public String getCheckResultName() {
        return checkResultName;
    }

    public void setCheckResultName(String checkResultName) {
        this.checkResultName = checkResultName;
    }

    public BigDecimal getItemScore() {
        return itemScore;
    }

    public void setItemScore(BigDecimal itemScore) {
        this.itemScore = itemScore;
    }

    public boolean isVeto() {
        return veto;
    }

    public void setVeto(boolean veto) {
        this.veto = veto;
    }
}
