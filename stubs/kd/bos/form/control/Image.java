/* Stand-in for the host platform's image: the address set on it is recorded on its view. */
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

public class Image extends Control {

    public void setUrl(String url) {
        ((FormView) getView()).record("url", "key", getKey(), "url", url);
    }
}
