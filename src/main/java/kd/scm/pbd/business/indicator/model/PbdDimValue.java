package kd.scm.pbd.business.indicator.model;

/**
 * One value of a dimension that indicator results are grouped by (a category of a chart).
 */
public class PbdDimValue {

    private String dimNumber;
    private Object value;

    public PbdDimValue() {
    }

    public PbdDimValue(String dimNumber, Object value) {
        this.dimNumber = dimNumber;
        this.value = value;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
