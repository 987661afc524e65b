package kd.scm.pbd.business.card.model;

/**
 * Optional types of a card template's option item, by the value of its "optionaltype" combo: a
 * data-bind item is filled from a bind form (indicators, dimensions), a combo item from a simple
 * value list.
 */
public enum PbdCardOptionalTypeEnum {
    DATABIND("2"), COMBO("3");

    private final String val;

    PbdCardOptionalTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
