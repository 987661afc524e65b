/* Stand-in for the host platform's designed control of a form's metadata: its id, key and name. */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class ControlAp<T extends Control> {

    private final String id;
    private final String key;
    private LocaleString name;

    public ControlAp(String id, String key, LocaleString name) {
        this.id = id;
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /** The control's configuration as the client gets it. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", id);
        control.put("key", key);
        control.put("name", name);
        return control;
    }
}
