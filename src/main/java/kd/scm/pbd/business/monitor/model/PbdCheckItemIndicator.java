/*
 * Holds one indicator row of a check item together with its score standards, as getCheckItemByDyn
 * fills it.
 */
package kd.scm.pbd.business.monitor.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * An indicator of a check item (entryentity): whether it is scored, its weight in percent and its
 * score standards.
 */
public class PbdCheckItemIndicator {

    private Long indicatorId;
    private String indicatorNumber;
    /**
     * Read from the row's isscore flag.
     */
    private boolean score;
    private BigDecimal weight;
    /**
     * Built from the row's sub entry using the suffixed fields, each standard also carrying an
     * item score and a veto flag. The list starts empty and is appended to through the getter.
     */
    private List<PbdCheckRule> scoreStandards = new ArrayList<>();

    public Long getIndicatorId() {
        return indicatorId;
    }

    public void setIndicatorId(Long indicatorId) {
        this.indicatorId = indicatorId;
    }

    public String getIndicatorNumber() {
        return indicatorNumber;
    }

    public void setIndicatorNumber(String indicatorNumber) {
        this.indicatorNumber = indicatorNumber;
    }

    public boolean isScore() {
        return score;
    }

    public void setScore(boolean score) {
        this.score = score;
    }

    public BigDecimal getWeight() {
        return weight;
    }

    public void setWeight(BigDecimal weight) {
        this.weight = weight;
    }

    public List<PbdCheckRule> getScoreStandards() {
        return scoreStandards;
    }

    public void setScoreStandards(List<PbdCheckRule> scoreStandards) {
        this.scoreStandards = scoreStandards;
    }
}
