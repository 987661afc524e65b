/* Stand-in for the host platform's close call-back of a shown form: the plug-in (or control) to call and the action id. */
package kd.bos.form;

public class CloseCallBack {

    private final Object controller;
    private final String controllerClassName;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.controller = plugin;
        this.controllerClassName = plugin.getClass().getName();
        this.actionId = actionId;
    }

    public Object getController() {
        return controller;
    }

    public String getControllerClassName() {
        return controllerClassName;
    }

    public String getActionId() {
        return actionId;
    }
}
