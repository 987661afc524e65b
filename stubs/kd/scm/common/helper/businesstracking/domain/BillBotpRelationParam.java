/* Replacement for the maker's business-tracking library: the parameters of a conversion (BOTP) between a source and a target bill. */
package kd.scm.common.helper.businesstracking.domain;

public class BillBotpRelationParam {

    private String executeSourceEntity;
    private String executeTargetEntity;
    private String sourceEntry;
    private String targetEntry;

    public String getExecuteSourceEntity() {
        return executeSourceEntity;
    }

    public void setExecuteSourceEntity(String executeSourceEntity) {
        this.executeSourceEntity = executeSourceEntity;
    }

    public String getExecuteTargetEntity() {
        return executeTargetEntity;
    }

    public void setExecuteTargetEntity(String executeTargetEntity) {
        this.executeTargetEntity = executeTargetEntity;
    }

    public String getSourceEntry() {
        return sourceEntry;
    }

    public void setSourceEntry(String sourceEntry) {
        this.sourceEntry = sourceEntry;
    }

    public String getTargetEntry() {
        return targetEntry;
    }

    public void setTargetEntry(String targetEntry) {
        this.targetEntry = targetEntry;
    }
}
