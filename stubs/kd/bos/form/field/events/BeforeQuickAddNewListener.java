/* Stand-in for the host platform's listener called before a base data field's quick add form opens. */
package kd.bos.form.field.events;

public interface BeforeQuickAddNewListener {

    void beforeQuickAddNew(BeforeQuickAddNewEvent event);
}
