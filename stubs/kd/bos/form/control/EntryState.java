/* Stand-in for the host platform's state of an entry grid: its selected rows. */
package kd.bos.form.control;

public class EntryState {

    private final int[] selectedRows;

    public EntryState(int[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    public int[] getSelectedRows() {
        return selectedRows;
    }
}
