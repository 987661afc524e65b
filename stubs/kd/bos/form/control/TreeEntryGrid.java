/* Stand-in for the host platform's tree entry grid: whether its rows show collapsed is recorded. */
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

public class TreeEntryGrid extends EntryGrid {

    public void setCollapse(boolean collapse) {
        ((FormView) getView()).record("collapse", "key", getKey(), "value", collapse);
    }
}
