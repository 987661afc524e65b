/* Stand-in for the host platform's frame of another page: the address set on it is recorded on its view. */
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

public class IFrame extends Control {

    public void setSrc(String src) {
        ((FormView) getView()).record("url", "key", getKey(), "url", src);
    }
}
