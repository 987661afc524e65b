/*
 * Stand-in for the host platform's container: its controls; controls added to it and deleted from
 * it at run time are recorded on its view; the plug-ins give the added ones (keys at any depth) in
 * onGetControl.
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class Container extends Control {

    private final List<Control> items = new ArrayList<>();

    /** The controls put in it at run time, bound with the form's data. */
    public List<Control> getItems() {
        return items;
    }

    public void addControls(List<Map<String, Object>> controls) {
        ((FormView) getView()).record("addControls", "key", getKey(), "controls", controls);
        register(controls);
    }

    @SuppressWarnings("unchecked")
    private void register(List<Map<String, Object>> controls) {
        for (Map<String, Object> control : controls) {
            getView().addCustomControls((String) control.get("key"));
            if (control.get("items") instanceof List) {
                register((List<Map<String, Object>>) control.get("items"));
            }
        }
    }

    public void deleteControls(String... keys) {
        ((FormView) getView()).record("deleteControls", "key", getKey(), "keys", Arrays.asList(keys));
    }
}
