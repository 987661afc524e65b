package kd.scm.pbd.business.indicator.model;

/**
 * How a dimension's values are taken, by the value of the dimension's "type" combo: named filters,
 * a period of a date field, or a plugin.
 */
public enum PbdDimTypeEnum {
    FILTER("1"), TIMEDIM("2"), PLUGIN("3");

    private final String val;

    PbdDimTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
