/* Replacement for the maker's business-tracking library: the parameters of a link between a source and a target bill. */
package kd.scm.common.helper.businesstracking.domain;

public class BillLinkRelationParam {

    private String sourceEntity;
    private String targetEntity;
    private String sourceEntry;
    private String targetEntry;
    private String originLinkFiledKey;
    private String targetLinkFiledKey;

    public String getSourceEntity() {
        return sourceEntity;
    }

    public void setSourceEntity(String sourceEntity) {
        this.sourceEntity = sourceEntity;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public void setTargetEntity(String targetEntity) {
        this.targetEntity = targetEntity;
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

    public String getOriginLinkFiledKey() {
        return originLinkFiledKey;
    }

    public void setOriginLinkFiledKey(String originLinkFiledKey) {
        this.originLinkFiledKey = originLinkFiledKey;
    }

    public String getTargetLinkFiledKey() {
        return targetLinkFiledKey;
    }

    public void setTargetLinkFiledKey(String targetLinkFiledKey) {
        this.targetLinkFiledKey = targetLinkFiledKey;
    }
}
