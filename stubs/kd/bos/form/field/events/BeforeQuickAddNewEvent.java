/* Stand-in for the host platform's event before a base data field's quick add form opens: the field and the form to show. */
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;

public class BeforeQuickAddNewEvent extends EventObject {

    private final BillShowParameter showParameter;

    public BeforeQuickAddNewEvent(Object source, BillShowParameter showParameter) {
        super(source);
        this.showParameter = showParameter;
    }

    public BillShowParameter getShowParameter() {
        return showParameter;
    }
}
