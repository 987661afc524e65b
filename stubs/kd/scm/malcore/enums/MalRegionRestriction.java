/* Replacement for the maker's mall region restriction values. */
package kd.scm.malcore.enums;

public enum MalRegionRestriction {

    ALL_REGIONS("1");

    private final String val;

    MalRegionRestriction(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
