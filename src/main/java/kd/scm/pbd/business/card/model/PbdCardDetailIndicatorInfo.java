/*
 * A plain bean of three strings with no checks: the three-argument constructor sets the name,
 * level name and level color in that order, and the empty constructor leaves all three null until
 * the setters fill them.
 */
package kd.scm.pbd.business.card.model;

/**
 * The main indicator a detail card titles its related cards with: its name and the level it came to.
 */
public class PbdCardDetailIndicatorInfo {

    private String indicatorName;
    private String indicatorLevelName;
    private String indicatorLevelColor;

    public PbdCardDetailIndicatorInfo() {
    }

    /**
     * Arguments go in field order, so swapping the two level strings still compiles but shows the
     * color as the level name.
     */
    public PbdCardDetailIndicatorInfo(String indicatorName, String indicatorLevelName, String indicatorLevelColor) {
        this.indicatorName = indicatorName;
        this.indicatorLevelName = indicatorLevelName;
        this.indicatorLevelColor = indicatorLevelColor;
    }

    public String getIndicatorName() {
        return indicatorName;
    }

    public void setIndicatorName(String indicatorName) {
        this.indicatorName = indicatorName;
    }

    public String getIndicatorLevelName() {
        return indicatorLevelName;
    }

    public void setIndicatorLevelName(String indicatorLevelName) {
        this.indicatorLevelName = indicatorLevelName;
    }

    public String getIndicatorLevelColor() {
        return indicatorLevelColor;
    }

    public void setIndicatorLevelColor(String indicatorLevelColor) {
        this.indicatorLevelColor = indicatorLevelColor;
    }
}
