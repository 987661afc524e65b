/* Replacement for the maker's shared helper that assembles the show parameters of bills, lists and forms, and gives the record selected in a list. */
package kd.scm.common.util;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillFormUtil {

    public static BillShowParameter assembleShowBillFormParam(String formId, ShowType showType, OperationStatus status, long pkId,
            Map<String, Object> params, CloseCallBack callBack) {
        BillShowParameter parameter = new BillShowParameter();
        fill(parameter, formId, params, callBack, showType);
        parameter.setStatus(status);
        if (pkId != 0) {
            parameter.setPkId(pkId);
        }
        return parameter;
    }

    /** The record of the first row selected in the list view, or null when none is selected or it is gone. */
    public static DynamicObject getSelectData(IFormView view, String entityName) {
        ListSelectedRowCollection rows = ((IListView) view).getSelectedRows();
        return rows.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue(), entityName);
    }

    public static ListShowParameter assembleShowListFormParam(String formId, Map<String, Object> params, CloseCallBack callBack) {
        ListShowParameter parameter = new ListShowParameter();
        fill(parameter, "bos_list", params, callBack, ShowType.MainNewTabPage);
        parameter.setBillFormId(formId);
        return parameter;
    }

    public static FormShowParameter assembleShowDynamicFormParam(String formId, Map<String, Object> params, CloseCallBack callBack,
            ShowType showType) {
        return fill(new FormShowParameter(), formId, params, callBack, showType);
    }

    private static FormShowParameter fill(FormShowParameter parameter, String formId, Map<String, Object> params, CloseCallBack callBack,
            ShowType showType) {
        parameter.setFormId(formId);
        if (params != null) {
            parameter.setCustomParams(params);
        }
        parameter.setCloseCallBack(callBack);
        parameter.getOpenStyle().setShowType(showType);
        return parameter;
    }
}
