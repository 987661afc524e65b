/* Stand-in for the host platform's helper that makes the parameter of a list to pick rows from. */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class CoreShowFormHelper {

    public static ListShowParameter createShowListForm(String formId, boolean multiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(formId);
        parameter.setMultiSelect(multiSelect);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
