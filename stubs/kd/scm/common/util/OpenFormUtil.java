/* Replacement for the maker's form opening utility: shows a bill, a list or a dynamic form from a view. */
package kd.scm.common.util;

import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class OpenFormUtil {

    public static void openBillPage(IFormView view, String formId, Object pkId, BillOperationStatus status, ShowType showType,
            Map<String, Object> params, CloseCallBack callBack) {
        view.showForm(BillFormUtil.assembleShowBillFormParam(formId, showType, OperationStatus.valueOf(status.name()),
                Long.parseLong(String.valueOf(pkId)), params, callBack));
    }

    public static void openListPage(IFormView view, String formId, ShowType showType, Map<String, Object> params, QFilter filter,
            CloseCallBack callBack) {
        ListShowParameter parameter = BillFormUtil.assembleShowListFormParam(formId, params, callBack);
        parameter.getOpenStyle().setShowType(showType);
        if (filter != null) {
            parameter.getListFilterParameter().getQFilters().add(filter);
        }
        view.showForm(parameter);
    }

    public static void openDynamicPage(IFormView view, String formId, ShowType showType, Map<String, Object> params, CloseCallBack callBack) {
        view.showForm(BillFormUtil.assembleShowDynamicFormParam(formId, params, callBack, showType));
    }
}
