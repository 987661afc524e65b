/* Stand-in for the host platform's custom control: the data sent to it is recorded on its view. */
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class CustomControl extends Control {

    public void setData(Object data) {
        ((FormView) getView()).record("controlData", "key", getKey(), "data", data);
    }
}
