/* Replacement for the maker's form opening utility: shows a dynamic form from a view. */
package kd.scm.common.util;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class OpenFormUtil {

    public static void openDynamicPage(IFormView view, String formId, ShowType showType, Map<String, Object> params, CloseCallBack closeCallBack) {
        view.showForm(BillFormUtil.assembleShowDynamicFormParam(formId, params, closeCallBack, showType));
    }
}
