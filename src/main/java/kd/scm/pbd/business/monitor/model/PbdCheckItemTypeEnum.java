package kd.scm.pbd.business.monitor.model;

/**
 * Check item types, by the value of the check item's "type" combo: a threshold check tests filter
 * conditions on the business object, an indicator check tests formulas over indicators.
 */
public enum PbdCheckItemTypeEnum {
    THRESHOLD_CHECK("1"), INDICATOR_CHECK("2");

    private final String val;

    PbdCheckItemTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
