/*
 * A plain model of one monitor result as the display shows it. Scalar fields and the head card
 * stay null until set. The two lists start empty, so a model with nothing added still iterates
 * safely.
 */
package kd.scm.pbd.business.monitor.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * What the monitor result display shows of one stored monitor result (pbd_monitor_result) for one
 * dimension value: its scheme, target bill, head card, the check results counted and the check items.
 * An empty model has empty lists.
 */
public class PbdMonitorResDisplayModel {

    /**
     * The id of the stored monitor result record this model was built from.
     */
    private Long monitorResultId;
    private Long monitorSchemeId;
    private String monitorSchemeName;
    /**
     * Id of the dimension the scheme monitors by. It goes with dimValueId and dimValueName below.
     */
    private Long dimId;
    /**
     * A String, like the entries' "dimvalueid" that PbdMonitorServiceImpl writes with
     * String.valueOf. A missing value is written there as the text "null".
     */
    private String dimValueId;
    /**
     * Matches the entries' "dimvalue": a referenced object's name, or the value's text otherwise.
     */
    private String dimValueName;
    private Date updateTime;
    /**
     * Form id and bill id together locate the target record that was monitored.
     */
    private String targetFormId;
    /**
     * Long here, while PbdMonitorServiceImpl stores the target's primary key value untyped in
     * "targetid".
     */
    private Long targetBillId;
    /**
     * Has no initializer, unlike the lists, so it is null until set; readers must check it.
     */
    private PbdHeadCompDisplayInfo headCardCompData;
    /**
     * Holds one entry per check result with its count. The setter replaces the list reference.
     */
    private List<PbdCheckResultDisplayInfo> checkResultDisplayInfoList = new ArrayList<>();
    /**
     * The check items of this result, in the order the caller adds them.
     */
    private List<PbdCheckItemDisplayInfo> checkItemDisplayInfos = new ArrayList<>();

    public Long getMonitorResultId() {
        return monitorResultId;
    }

    public void setMonitorResultId(Long monitorResultId) {
        this.monitorResultId = monitorResultId;
    }

    public Long getMonitorSchemeId() {
        return monitorSchemeId;
    }

    public void setMonitorSchemeId(Long monitorSchemeId) {
        this.monitorSchemeId = monitorSchemeId;
    }

    public String getMonitorSchemeName() {
        return monitorSchemeName;
    }

    public void setMonitorSchemeName(String monitorSchemeName) {
        this.monitorSchemeName = monitorSchemeName;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getDimValueId() {
        return dimValueId;
    }

    public void setDimValueId(String dimValueId) {
        this.dimValueId = dimValueId;
    }

    public String getDimValueName() {
        return dimValueName;
    }

    public void setDimValueName(String dimValueName) {
        this.dimValueName = dimValueName;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public String getTargetFormId() {
        return targetFormId;
    }

    public void setTargetFormId(String targetFormId) {
        this.targetFormId = targetFormId;
    }

    public Long getTargetBillId() {
        return targetBillId;
    }

    public void setTargetBillId(Long targetBillId) {
        this.targetBillId = targetBillId;
    }

    public PbdHeadCompDisplayInfo getHeadCardCompData() {
        return headCardCompData;
    }

    public void setHeadCardCompData(PbdHeadCompDisplayInfo headCardCompData) {
        this.headCardCompData = headCardCompData;
    }

    public List<PbdCheckResultDisplayInfo> getCheckResultDisplayInfoList() {
        return checkResultDisplayInfoList;
    }

    public void setCheckResultDisplayInfoList(List<PbdCheckResultDisplayInfo> checkResultDisplayInfoList) {
        this.checkResultDisplayInfoList = checkResultDisplayInfoList;
    }

    public List<PbdCheckItemDisplayInfo> getCheckItemDisplayInfos() {
        return checkItemDisplayInfos;
    }

    public void setCheckItemDisplayInfos(List<PbdCheckItemDisplayInfo> checkItemDisplayInfos) {
        this.checkItemDisplayInfos = checkItemDisplayInfos;
    }
}
