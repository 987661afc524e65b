/*
 * Stand-in for the host platform's designed form: its controls by id, from the "items" of the form's
 * metadata file, e.g. {"items": {"Zt8da1IbRs": {"key": "tabpageap", "name": "Content"}}}.
 */
package kd.bos.metadata.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.Metadata;

public class FormMetadata {

    private final JSONObject items;

    public FormMetadata(String formId) {
        JSONObject declared = Metadata.of(formId).getJSONObject("items");
        this.items = declared == null ? new JSONObject() : declared;
    }

    public ControlAp<?> getItem(String id) {
        JSONObject item = items.getJSONObject(id);
        return item == null ? null : new ControlAp<>(id, item.getString("key"), new LocaleString(item.getString("name")));
    }
}
