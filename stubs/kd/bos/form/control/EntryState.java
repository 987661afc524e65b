/* Stand-in for the host platform's state of an entry grid: its selected rows and the row and field in focus (-1: none). */
package kd.bos.form.control;

public class EntryState {

    private final int[] selectedRows;
    private final String focusField;
    private final int focusRow;

    public EntryState(int[] selectedRows) {
        this(selectedRows, null);
    }

    public EntryState(int[] selectedRows, String focusField) {
        this(selectedRows, focusField, -1);
    }

    public EntryState(int[] selectedRows, String focusField, int focusRow) {
        this.selectedRows = selectedRows;
        this.focusField = focusField;
        this.focusRow = focusRow;
    }

    public int getFocusRow() {
        return focusRow;
    }

    public String getFocusField() {
        return focusField;
    }

    public int[] getSelectedRows() {
        return selectedRows;
    }
}
