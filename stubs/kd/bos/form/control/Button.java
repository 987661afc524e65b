/* Stand-in for the host platform's button: a click does the operation it is bound to, if any. */
package kd.bos.form.control;

public class Button extends Control {

    private String operationKey;

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    @Override
    public void click() {
        super.click();
        if (operationKey != null) {
            getView().invokeOperation(operationKey);
        }
    }
}
