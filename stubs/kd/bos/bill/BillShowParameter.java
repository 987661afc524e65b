/* Stand-in for the host platform's show parameter of a bill: the record and its status, kept in its params. */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    public void setPkId(Object pkId) {
        setCustomParam("pkId", pkId);
    }

    public void setStatus(OperationStatus status) {
        super.setStatus(status);
        setCustomParam("status", status);
    }

    public void setCaption(String caption) {
        super.setCaption(caption);
        setCustomParam("caption", caption);
    }
}
