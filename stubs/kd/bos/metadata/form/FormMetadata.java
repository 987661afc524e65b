/*
 * Stand-in for the host platform's designed form: its controls by id, from the "items" of the form's
 * metadata file, e.g. {"items": {"Zt8da1IbRs": {"key": "tabpageap", "name": "Content"}}}; an item
 * with a "gridLayout" (text) is a grid container.
 */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.ext.metadata.form.container.GridContainerAp;
import kd.bos.host.Metadata;

public class FormMetadata {

    private final JSONObject items;

    public FormMetadata(String formId) {
        JSONObject declared = Metadata.of(formId).getJSONObject("items");
        this.items = declared == null ? new JSONObject() : declared;
    }

    public ControlAp<?> getItem(String id) {
        JSONObject item = items.getJSONObject(id);
        return item == null ? null : item.containsKey("gridLayout")
                ? new GridContainerAp(id, item.getString("key"), new LocaleString(item.getString("name")), item.getString("gridLayout"))
                : new ControlAp<>(id, item.getString("key"), new LocaleString(item.getString("name")));
    }

    /** Every designed control, in the order they are declared. */
    public List<ControlAp<?>> getItems() {
        List<ControlAp<?>> controls = new ArrayList<>();
        items.keySet().forEach(id -> controls.add(getItem(id)));
        return controls;
    }
}
