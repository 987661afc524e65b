/* Stand-in for the host platform's hyperlink: the address set on it is recorded on its view. */
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

public class Hyperlink extends Control {

    public void setUrl(String url) {
        ((FormView) getView()).record("url", "key", getKey(), "url", url);
    }
}
