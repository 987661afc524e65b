/* Stand-in for the host platform's form metadata cache: a form's configuration from its metadata file. */
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Metadata;

public class FormMetadataCache {

    /** The form's configuration: its entity is the metadata's "entity", else the form itself. */
    public static FormConfig getFormConfig(String formId) {
        JSONObject metadata = Metadata.of(formId);
        return new FormConfig(metadata.containsKey("entity") ? metadata.getString("entity") : formId);
    }
}
