/* Stand-in for the host platform's listener of the rows picked in a select list. */
package kd.bos.form.field.events;

public interface AfterF7SelectListener {

    void afterF7Select(AfterF7SelectEvent event);
}
