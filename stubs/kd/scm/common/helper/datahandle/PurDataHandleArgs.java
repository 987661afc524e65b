/* Replacement for the maker's data-handling library: the arguments of a data-handling task, read from JSON. */
package kd.scm.common.helper.datahandle;

public class PurDataHandleArgs {

    private String sourceBillId;
    private String sourceBillType;
    private Long taskConfigId;

    public String getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(String sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public Long getTaskConfigId() {
        return taskConfigId;
    }

    public void setTaskConfigId(Long taskConfigId) {
        this.taskConfigId = taskConfigId;
    }
}
