/* Replacement for the maker's data-handling library: one stored data-handling message, named by its failure log's id. */
package kd.scm.common.helper.scdatahandle.args;

public class ScStoreDataHandleMessageInfo {

    private final String scDataLogId;
    private ScDataHandleConfig scDataHandleConfig;
    private ScDataHandleArgs scDataHandleArgs;

    public ScStoreDataHandleMessageInfo(String scDataLogId) {
        this.scDataLogId = scDataLogId;
    }

    public String getScDataLogId() {
        return scDataLogId;
    }

    public void setScDataHandleConfig(ScDataHandleConfig scDataHandleConfig) {
        this.scDataHandleConfig = scDataHandleConfig;
    }

    public void setScDataHandleArgs(ScDataHandleArgs scDataHandleArgs) {
        this.scDataHandleArgs = scDataHandleArgs;
    }
}
