package kd.scm.pbd.business.monitor.model;

/**
 * Assessment methods, by the value of the check item's "assessmentmethod" combo. Rule combination
 * takes the result of the first check rule that holds; the others score the indicators by their
 * score standards, total deduction taking the scores that hold off 100.
 */
public enum PbdAssessmentMethodEnum {
    RULE_COMBINATION("2"), TOTAL_DEDUCTION("3");

    private final String val;

    PbdAssessmentMethodEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
