package kd.scm.pbd.business.indicator.model;

/**
 * Indicator types, by the value of the indicator's "indicatortype" combo.
 */
public enum PbdIndicatorTypeEnum {
    BASIC_INDICATOR("1"), COMPOSITE_INDICATOR("2");

    private final String val;

    PbdIndicatorTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
