/* Stand-in for the host platform's call-back of a confirm box: its id, when given the plug-in to call, and options. */
package kd.bos.form;

public class ConfirmCallBackListener {

    private final String callBackId;
    private final Object plugin;
    private java.util.Map<String, String> operateOption;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public void setOperateOption(java.util.Map<String, String> operateOption) {
        this.operateOption = operateOption;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public Object getPlugin() {
        return plugin;
    }
}
