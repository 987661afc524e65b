package kd.scm.pbd.business.monitor.model;

/**
 * A check result (risk level, bd_evagrade) as shown: its name, colour and how many check items came to it.
 */
public class PbdCheckResultDisplayInfo {

    private Long checkResultId;
    private String checkResultName;
    private String displayColor;
    private int count;

    public Long getCheckResultId() {
        return checkResultId;
    }

    public void setCheckResultId(Long checkResultId) {
        this.checkResultId = checkResultId;
    }

    public String getCheckResultName() {
        return checkResultName;
    }

    public void setCheckResultName(String checkResultName) {
        this.checkResultName = checkResultName;
    }

    public String getDisplayColor() {
        return displayColor;
    }

    public void setDisplayColor(String displayColor) {
        this.displayColor = displayColor;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
