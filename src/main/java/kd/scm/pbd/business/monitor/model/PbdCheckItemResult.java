/*
 * A mutable holder for one check item's outcome on one record. PbdAbstractCheckServiceImpl fills
 * it through the setters while it tests conditions. PbdMonitorServiceImpl then reads its score and
 * check result id into a result entry.
 */
package kd.scm.pbd.business.monitor.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * The result of checking one record with a check item: the conditions that held, the score (when
 * the item scores) and the check result (risk level) it comes to, vetoed or not.
 */
public class PbdCheckItemResult {

    private Long checkItemId;
    private String checkItemName;
    private String targetFormId;
    /**
     * Typed Object because it holds whatever the target record's "id" field returns, with no
     * conversion.
     */
    private Object targetId;
    /**
     * Starts empty so check() can add to it directly, and a setter call replaces it. Under rule
     * combination each holding rule adds its description. Scored items add "indicatorNumber:
     * description" for each indicator's first holding standard.
     */
    private List<String> hitConditions = new ArrayList<>();
    /**
     * Stays null under rule combination, because check() never sets it, and the monitor service
     * leaves null scores out of the mean. Under total deduction it starts at 100, so standards
     * scoring 10 and 5 give 85.
     */
    private BigDecimal score;
    /**
     * Set by the first veto standard that holds; once true, the level from the risk level score
     * scheme is not applied.
     */
    private boolean veto;
    /**
     * Under rule combination this is the first holding rule's result. Later holding rules add only
     * conditions. It stays null when nothing holds.
     */
    private Long checkResultId;
    private String checkResultName;

    public Long getCheckItemId() {
        return checkItemId;
    }

    public void setCheckItemId(Long checkItemId) {
        this.checkItemId = checkItemId;
    }

    public String getCheckItemName() {
        return checkItemName;
    }

    public void setCheckItemName(String checkItemName) {
        this.checkItemName = checkItemName;
    }

    public String getTargetFormId() {
        return targetFormId;
    }

    public void setTargetFormId(String targetFormId) {
        this.targetFormId = targetFormId;
    }

    public Object getTargetId() {
        return targetId;
    }

    public void setTargetId(Object targetId) {
        this.targetId = targetId;
    }

    public List<String> getHitConditions() {
        return hitConditions;
    }

    public void setHitConditions(List<String> hitConditions) {
        this.hitConditions = hitConditions;
    }

    public BigDecimal getScore() {
        return score;
    }

    public void setScore(BigDecimal score) {
        this.score = score;
    }

    public boolean isVeto() {
        return veto;
    }

    public void setVeto(boolean veto) {
        this.veto = veto;
    }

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
}
