/* Stand-in for the host platform's helper that makes show parameters: a list to pick rows from, as CoreShowFormHelper makes it (the F7 style and the approved-only choice are a client's matter, kept out of the stand-in). */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper extends CoreShowFormHelper {

    public static ListShowParameter createShowListForm(String formId, boolean multiSelect, int f7Style, boolean showApproved) {
        return createShowListForm(formId, multiSelect);
    }
}
