/*
 * A plain holder for the head card of one monitor result. Display code fills its fields and reads
 * them back. Only the two lists are initialised; the other fields stay null until set.
 */
package kd.scm.pbd.business.monitor.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * The head card of a monitor result: whether the scheme shows one and its card component, the
 * result's risk level and colour, and the radar's check item names with their scores.
 */
public class PbdHeadCompDisplayInfo {

    /**
     * Boxed, so it is null until set, which is distinct from false. Unboxing it without a null
     * check throws.
     */
    private Boolean headCardShow;
    private Long headCardCompId;
    /**
     * This result name and colour pair and the displayResult and displayColor pair below are
     * separate fields. Nothing here keeps one pair in step with the other.
     */
    private String monitorResultName;
    private String monitorResultColor;
    private String displayResult;
    private String displayColor;
    /**
     * Used in parallel with itemScoreList: index i of the names goes with index i of the scores.
     * For example, ["A","B"] with [80, 65] pairs A with 80. Keep both lists the same length when
     * changing either.
     */
    private List<String> itemNameList = new ArrayList<>();
    /**
     * Starts empty; the setter replaces the list rather than copying it.
     */
    private List<BigDecimal> itemScoreList = new ArrayList<>();

    public Boolean getHeadCardShow() {
        return headCardShow;
    }

    public void setHeadCardShow(Boolean headCardShow) {
        this.headCardShow = headCardShow;
    }

    public Long getHeadCardCompId() {
        return headCardCompId;
    }

    public void setHeadCardCompId(Long headCardCompId) {
        this.headCardCompId = headCardCompId;
    }

    public String getMonitorResultName() {
        return monitorResultName;
    }

    public void setMonitorResultName(String monitorResultName) {
        this.monitorResultName = monitorResultName;
    }

    public String getMonitorResultColor() {
        return monitorResultColor;
    }

    public void setMonitorResultColor(String monitorResultColor) {
        this.monitorResultColor = monitorResultColor;
    }

    public String getDisplayResult() {
        return displayResult;
    }

    public void setDisplayResult(String displayResult) {
        this.displayResult = displayResult;
    }

    public String getDisplayColor() {
        return displayColor;
    }

    public void setDisplayColor(String displayColor) {
        this.displayColor = displayColor;
    }

    public List<String> getItemNameList() {
        return itemNameList;
    }

    public void setItemNameList(List<String> itemNameList) {
        this.itemNameList = itemNameList;
    }

    public List<BigDecimal> getItemScoreList() {
        return itemScoreList;
    }

    public void setItemScoreList(List<BigDecimal> itemScoreList) {
        this.itemScoreList = itemScoreList;
    }
}
