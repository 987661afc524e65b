package kd.scm.pbd.business.indicator.model;

/**
 * A filter on an indicator's result rows: a field, an operator (equals, not_equals, contains,
 * not_contains, starts_with, ends_with) and a field the value is compared with.
 */
public class PbdPostFilter {

    private String leftField;
    private String operator;
    private String rightField;

    public PbdPostFilter() {
    }

    public PbdPostFilter(String leftField, String operator, String rightField) {
        this.leftField = leftField;
        this.operator = operator;
        this.rightField = rightField;
    }

    public String getLeftField() {
        return leftField;
    }

    public void setLeftField(String leftField) {
        this.leftField = leftField;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getRightField() {
        return rightField;
    }

    public void setRightField(String rightField) {
        this.rightField = rightField;
    }
}
