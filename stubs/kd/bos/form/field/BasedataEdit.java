/* Stand-in for the host platform's base data field: the F7 select (before and after) and quick add listeners registered on it. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<kd.bos.form.field.events.AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();
    private final List<kd.bos.form.field.events.BeforeQuickAddNewListener> beforeQuickAddNewListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void addAfterF7SelectListener(kd.bos.form.field.events.AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    public List<kd.bos.form.field.events.AfterF7SelectListener> getAfterF7SelectListeners() {
        return afterF7SelectListeners;
    }

    public void addBeforeQuickAddNewListener(kd.bos.form.field.events.BeforeQuickAddNewListener listener) {
        beforeQuickAddNewListeners.add(listener);
    }

    public List<kd.bos.form.field.events.BeforeQuickAddNewListener> getBeforeQuickAddNewListeners() {
        return beforeQuickAddNewListeners;
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }
}
