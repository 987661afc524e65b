/* Stand-in for the host platform's field editor, a control that may be clicked: what is set on it is recorded on its view. */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.mvc.form.FormView;

public class FieldEdit extends Control implements ISuportClick {

    public String getFieldKey() {
        return getKey();
    }

    public void setCaption(LocaleString caption) {
        ((FormView) getView()).record("caption", "key", getKey(), "value", caption.getLocaleValue());
    }

    public void setMustInput(boolean mustInput) {
        ((FormView) getView()).record("mustInput", "key", getKey(), "value", mustInput);
    }
}
