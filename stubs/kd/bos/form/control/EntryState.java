/* Stand-in for the host platform's state of an entry grid: its selected rows and the field in focus. */
package kd.bos.form.control;

public class EntryState {

    private final int[] selectedRows;
    private final String focusField;

    public EntryState(int[] selectedRows) {
        this(selectedRows, null);
    }

    public EntryState(int[] selectedRows, String focusField) {
        this.selectedRows = selectedRows;
        this.focusField = focusField;
    }

    public String getFocusField() {
        return focusField;
    }

    public int[] getSelectedRows() {
        return selectedRows;
    }
}
