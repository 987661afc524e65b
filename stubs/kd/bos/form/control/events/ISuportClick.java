/* Stand-in for the host platform's mark of a control that may be clicked. */
package kd.bos.form.control.events;

public interface ISuportClick {

    void addClickListener(ClickListener listener);
}
