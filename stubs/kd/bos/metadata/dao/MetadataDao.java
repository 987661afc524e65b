/* Stand-in for the host platform's metadata store: a form's id is its number; its runtime metadata is the form's designed items. */
package kd.bos.metadata.dao;

import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {

    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return new FormMetadata(id);
    }
}
