/* Stand-in for the host platform's event after an entry row is added: the entry and the new row's index. */
package kd.bos.entity.datamodel.events;

public class AfterAddRowEventArgs {

    private final String entryKey;
    private final int insertRow;

    public AfterAddRowEventArgs(String entryKey, int insertRow) {
        this.entryKey = entryKey;
        this.insertRow = insertRow;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public int getInsertRow() {
        return insertRow;
    }
}
