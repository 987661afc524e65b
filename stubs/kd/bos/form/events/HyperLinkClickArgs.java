/* Stand-in for the host platform's event of a hyperlink clicked in a list row (of the list control, its source), which a plug-in may cancel. */
package kd.bos.form.events;

import kd.bos.form.control.events.HyperLinkClickEvent;

public class HyperLinkClickArgs {

    private final Object source;
    private final String fieldName;
    private final int rowIndex;
    private boolean cancel;

    public HyperLinkClickArgs(String fieldName, int rowIndex) {
        this(null, fieldName, rowIndex);
    }

    public HyperLinkClickArgs(Object source, String fieldName, int rowIndex) {
        this.source = source;
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return new HyperLinkClickEvent(source, fieldName, rowIndex);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
