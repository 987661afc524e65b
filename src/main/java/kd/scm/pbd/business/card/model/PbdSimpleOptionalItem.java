package kd.scm.pbd.business.card.model;

/**
 * One choice of a simple (combo) option item: its value and its caption.
 */
public class PbdSimpleOptionalItem {

    private String value;
    private String name;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
