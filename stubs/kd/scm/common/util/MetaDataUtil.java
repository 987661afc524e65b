/* Replacement for the maker's shared metadata helper: a form's designed metadata. */
package kd.scm.common.util;

import kd.bos.metadata.form.FormMetadata;

public class MetaDataUtil {

    public static FormMetadata getFormMetaData(String formId) {
        return new FormMetadata(formId);
    }
}
