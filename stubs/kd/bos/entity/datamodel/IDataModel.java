/* Stand-in for the host platform's data model of a form, as the plug-ins call it. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    MainEntityType getDataEntityType();

    /** The head field of that name; null when the form has none. */
    default kd.bos.dataentity.metadata.IDataEntityProperty getProperty(String name) {
        return getDataEntityType().getProperty(name);
    }

    void beginInit();

    void endInit();

    Object getValue(String name);

    Object getValue(String name, int row);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int createNewEntryRow(String entryKey);

    int insertEntryRow(String entryKey, int parentRow);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    void deleteEntryData(String entryKey);

    void deleteEntryRow(String entryKey, int row);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    int getEntryRowCount(String entryKey);

    /** Removes the entry rows that hold no value. */
    void clearNoDataRow();

    boolean getDataChanged();

    void setDataChanged(boolean dataChanged);
}
