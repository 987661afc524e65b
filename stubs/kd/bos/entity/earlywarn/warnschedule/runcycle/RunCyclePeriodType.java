/* Stand-in for the host platform's run-cycle period of a warning schedule. */
package kd.bos.entity.earlywarn.warnschedule.runcycle;

public enum RunCyclePeriodType {
    Day("day");

    private final String value;

    RunCyclePeriodType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
