package kd.scm.pbd.business.monitor.model;

/**
 * The control result of monitoring one record: the monitor result (pbd_monitor_result) it comes
 * from, the operation monitored, whether it controls that operation, and the message shown.
 */
public class PbdMonitorCtrlResult {

    private long resultId;
    private boolean ctrl;
    private String content;
    private String operation;

    public long getResultId() {
        return resultId;
    }

    public void setResultId(long resultId) {
        this.resultId = resultId;
    }

    public boolean isCtrl() {
        return ctrl;
    }

    public void setCtrl(boolean ctrl) {
        this.ctrl = ctrl;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }
}
