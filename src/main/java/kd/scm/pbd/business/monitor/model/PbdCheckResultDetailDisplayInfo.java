/*
 * A plain data holder for one indicator row in a check item's detail display. Nothing here
 * computes. Display code fills and reads it only through the accessors, and each setter replaces
 * the stored value or reference.
 */
package kd.scm.pbd.business.monitor.model;

import java.util.Date;

/**
 * One indicator of a check item's result as shown: its value, the level it came to (or was adjusted
 * to), the adjustment, and the message shown for it.
 */
public class PbdCheckResultDetailDisplayInfo {

    private Long indicatorId;
    private String indicatorName;
    /**
     * Initialised to an empty instance so the getter returns an object until a setter passes null.
     * The setter replaces the reference rather than copying into it.
     */
    private PbdIndicatorResult indicatorResult = new PbdIndicatorResult();
    /**
     * Level id, name and colour are separate fields, set independently. Keep them consistent when
     * the level changes, since nothing here derives one from another.
     */
    private Long indicatorLevelId;
    private String indicatorLevelName;
    private String indicatorLevelColor;
    /**
     * Kept apart from confirmReason. The two are set and read on their own.
     */
    private String reason;
    private String confirmReason;
    /**
     * Confirmation user and time are not tied to each other or to confirmReason. A caller sets
     * each one.
     */
    private Long confirmUserId;
    private Date confirmTime;
    /**
     * The message text shown for this indicator, stored as given; nothing here builds it.
     */
    private String showMsg;

    public Long getIndicatorId() {
        return indicatorId;
    }

    public void setIndicatorId(Long indicatorId) {
        this.indicatorId = indicatorId;
    }

    public String getIndicatorName() {
        return indicatorName;
    }

    public void setIndicatorName(String indicatorName) {
        this.indicatorName = indicatorName;
    }

    public PbdIndicatorResult getIndicatorResult() {
        return indicatorResult;
    }

    public void setIndicatorResult(PbdIndicatorResult indicatorResult) {
        this.indicatorResult = indicatorResult;
    }

    public Long getIndicatorLevelId() {
        return indicatorLevelId;
    }

    public void setIndicatorLevelId(Long indicatorLevelId) {
        this.indicatorLevelId = indicatorLevelId;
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

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getConfirmReason() {
        return confirmReason;
    }

    public void setConfirmReason(String confirmReason) {
        this.confirmReason = confirmReason;
    }

    public Long getConfirmUserId() {
        return confirmUserId;
    }

    public void setConfirmUserId(Long confirmUserId) {
        this.confirmUserId = confirmUserId;
    }

    public Date getConfirmTime() {
        return confirmTime;
    }

    public void setConfirmTime(Date confirmTime) {
        this.confirmTime = confirmTime;
    }

    public String getShowMsg() {
        return showMsg;
    }

    public void setShowMsg(String showMsg) {
        this.showMsg = showMsg;
    }
}
