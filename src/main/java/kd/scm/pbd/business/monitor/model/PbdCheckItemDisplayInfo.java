/*
 * Carries one result row from getCheckItemDisplayInfo to its card and back as JSON. fastjson reads
 * and writes it through these getters and setters, so renaming one changes the JSON field name.
 */
package kd.scm.pbd.business.monitor.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One check item of a monitor result as its card shows it: the result it came to (or was adjusted to),
 * the results it may be adjusted to, its trigger condition, the adjustment (reason, user, time), its
 * card components (the first its own card, the rest related cards) and its indicator details.
 */
public class PbdCheckItemDisplayInfo {

    private Long monitorResultId;
    private Long checkItemId;
    private String checkItemName;
    private String checkItemType;
    private BigDecimal itemScore;
    /**
     * Filled in scheme row order; getCardOptionDatasByCheckItemDisplayInfo reads these ids to
     * build the card option data.
     */
    private List<Long> cardCompIds = new ArrayList<>();
    private PbdCheckResultDisplayInfo resultDisplayInfo;
    /**
     * The builder gives every item of one model the same list object, so a change made through one
     * item shows in all of them.
     */
    private List<PbdCheckResultDisplayInfo> resultComboList = new ArrayList<>();
    private String filterConditionDesc;
    /**
     * The raw condition from the rule's _tag field, kept beside its description text.
     */
    private String filterConditionJson;
    /**
     * Raw stored text of up to three lines; the confirm fields below are split from it and are not
     * written back into it.
     */
    private String reason;
    private String confirmReason;
    private Long confirmUserId;
    private Date confirmTime;
    /**
     * Number of indicator details that carry a level; the builder adds one for each such detail.
     */
    private int abnormalCount;
    /**
     * One entry per indicator sub row of the result row, in stored order.
     */
    private List<PbdCheckResultDetailDisplayInfo> checkResultDetailDisplayInfoList = new ArrayList<>();

    public Long getMonitorResultId() {
        return monitorResultId;
    }

    public void setMonitorResultId(Long monitorResultId) {
        this.monitorResultId = monitorResultId;
    }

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

    public String getCheckItemType() {
        return checkItemType;
    }

    public void setCheckItemType(String checkItemType) {
        this.checkItemType = checkItemType;
    }

    public BigDecimal getItemScore() {
        return itemScore;
    }

    public void setItemScore(BigDecimal itemScore) {
        this.itemScore = itemScore;
    }

    public List<Long> getCardCompIds() {
        return cardCompIds;
    }

    public void setCardCompIds(List<Long> cardCompIds) {
        this.cardCompIds = cardCompIds;
    }

    public PbdCheckResultDisplayInfo getResultDisplayInfo() {
        return resultDisplayInfo;
    }

    public void setResultDisplayInfo(PbdCheckResultDisplayInfo resultDisplayInfo) {
        this.resultDisplayInfo = resultDisplayInfo;
    }

    public List<PbdCheckResultDisplayInfo> getResultComboList() {
        return resultComboList;
    }

    public void setResultComboList(List<PbdCheckResultDisplayInfo> resultComboList) {
        this.resultComboList = resultComboList;
    }

    public String getFilterConditionDesc() {
        return filterConditionDesc;
    }

    public void setFilterConditionDesc(String filterConditionDesc) {
        this.filterConditionDesc = filterConditionDesc;
    }

    public String getFilterConditionJson() {
        return filterConditionJson;
    }

    public void setFilterConditionJson(String filterConditionJson) {
        this.filterConditionJson = filterConditionJson;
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

    public int getAbnormalCount() {
        return abnormalCount;
    }

    public void setAbnormalCount(int abnormalCount) {
        this.abnormalCount = abnormalCount;
    }

    public List<PbdCheckResultDetailDisplayInfo> getCheckResultDetailDisplayInfoList() {
        return checkResultDetailDisplayInfoList;
    }

    public void setCheckResultDetailDisplayInfoList(List<PbdCheckResultDetailDisplayInfo> checkResultDetailDisplayInfoList) {
        this.checkResultDetailDisplayInfoList = checkResultDetailDisplayInfoList;
    }
}
