/* Stand-in for the host platform's event after an entry row is added: the entry and the new row. */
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

    public kd.bos.entity.property.EntryProp getEntryProp() {
        return new kd.bos.entity.property.EntryProp(entryKey, null);
    }

    public kd.bos.entity.datamodel.RowDataEntity[] getRowDataEntities() {
        return new kd.bos.entity.datamodel.RowDataEntity[] {new kd.bos.entity.datamodel.RowDataEntity(insertRow, null)};
    }

    public int getInsertRow() {
        return insertRow;
    }
}
