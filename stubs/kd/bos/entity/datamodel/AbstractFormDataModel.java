/*
 * Stand-in for the host platform's form data model: one data entity of the form's type. A name is
 * looked up on the head first, then in the entries; setting a changed value tells the listener
 * (the view, which fires propertyChanged). A reference set by id gets the record from the store.
 * An entry's field named without a row is on the entry's current row; a sub-entry's rows are those
 * of its entry's current row.
 */
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.host.Store;

public class AbstractFormDataModel implements IBillModel {

    private MainEntityType type;
    private DynamicObject dataEntity;
    private final Consumer<PropertyChangedArgs> listener;
    private boolean init;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean dataChanged;

    public AbstractFormDataModel(String entityName, Consumer<PropertyChangedArgs> listener) {
        this.type = EntityMetadataCache.getDataEntityType(entityName);
        this.dataEntity = new DynamicObject(type);
        this.listener = listener;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    /** The type a plug-in gave in getEntityType; new data is of it. */
    public void setDataEntityType(MainEntityType type) {
        this.type = type;
        this.dataEntity = new DynamicObject(type);
    }

    public void createNewData() {
        dataEntity = new DynamicObject(type);
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** The data entity; its entries are always held, so the flag changes nothing here. */
    public DynamicObject getDataEntity(boolean includeEntries) {
        return dataEntity;
    }

    public Object getPKValue() {
        return dataEntity.getPkValue();
    }

    /** Between beginInit and endInit values are loaded as they are, and no change is told. */
    public void beginInit() {
        init = true;
    }

    public void endInit() {
        init = false;
    }

    public Object getValue(String name) {
        return getValue(name, currentRow(name));
    }

    public Object getValue(String name, int row) {
        DynamicObject owner = owner(name, row);
        return owner == null ? null : owner.get(name);
    }

    public void setValue(String name, Object value) {
        setValue(name, value, currentRow(name));
    }

    public void setValue(String name, Object value, int row) {
        String entry = entryOf(name);
        if (entry != null) {
            currentRows.put(entry, row);
        }
        DynamicObject owner = owner(name, row);
        if (owner == null) {
            return;
        }
        DynamicProperty property = owner.getDataEntityType().getProperty(name);
        if (property == null && name.endsWith("_id") && owner.getDataEntityType().getProperty(name.substring(0, name.length() - 3)) != null) {
            setValue(name.substring(0, name.length() - 3), value, row);
            return;
        }
        if (property instanceof DynamicCollectionProperty && value instanceof java.util.Collection && !(value instanceof DynamicObjectCollection)) {
            value = Store.mulBasedata((DynamicCollectionProperty) property, (java.util.Collection<?>) value, owner);
        } else if (property != null && property.getRefEntity() != null && value != null && !(value instanceof DynamicObject)) {
            value = Store.get(property.getRefEntity(), value);
        } else if (property != null) {
            value = Store.convert(property.getPropertyType(), value);
        }
        Object old = owner.get(name);
        boolean same = Objects.equals(old, value) || old instanceof DynamicObject && value instanceof DynamicObject
                && Objects.equals(((DynamicObject) old).getPkValue(), ((DynamicObject) value).getPkValue());
        dataChanged |= !same;
        if (init) {
            owner.set(name, value);
        } else if (!same) {
            owner.set(name, value);
            listener.accept(new PropertyChangedArgs(owner.getDataEntityType().getProperty(name),
                    new ChangeData[]{new ChangeData(row, owner, old, value)}));
        }
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = parentEntryOf(entryKey);
        if (parent == null) {
            return dataEntity.getDynamicObjectCollection(entryKey);
        }
        DynamicObject parentRow = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
        return parentRow == null ? new DynamicObjectCollection() : parentRow.getDynamicObjectCollection(entryKey);
    }

    /** The entry whose rows hold that sub-entry; null for an entry of the head. */
    private String parentEntryOf(String entryKey) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) property)
                    .getDynamicCollectionItemPropertyType().getProperty(entryKey) instanceof DynamicCollectionProperty) {
                return property.getName();
            }
        }
        return null;
    }

    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        renumber(entryKey);
        return rows.size() - 1;
    }

    /** Numbers the rows 1, 2, ... in "seq" where the entry declares it, as the platform does. */
    public void renumber(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (int i = 0; rows.getDynamicObjectType().getProperty("seq") != null && i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    /** Adds a row at that index of the entry and gives the index. */
    public int insertEntryRowAt(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int index = createNewEntryRow(entryKey);
        if (row >= 0 && row < index) {
            rows.add(row, rows.remove(index));
            index = row;
            renumber(entryKey);
        }
        return index;
    }

    /** Adds a child row (pid) of that row, after the row's last descendant, and gives its index; past the last row, a row at the end. */
    public int insertEntryRow(String entryKey, int parentRow) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (parentRow >= rows.size()) {
            return createNewEntryRow(entryKey);
        }
        if (rows.get(parentRow).getLong("id") == 0L) {
            rows.get(parentRow).set("id", Store.newId());
        }
        java.util.Set<Object> family = new java.util.HashSet<>();
        family.add(rows.get(parentRow).getPkValue());
        int after = parentRow;
        for (int i = parentRow + 1; i < rows.size() && family.contains(rows.get(i).get("pid")); i++) {
            family.add(rows.get(i).getPkValue());
            after = i;
        }
        int index = insertEntryRowAt(entryKey, after + 1);
        rows.get(index).set("pid", rows.get(parentRow).getPkValue());
        return index;
    }

    /** Adds a row for each row of the setter, with its values, telling no change. */
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        boolean wasInit = init;
        init = true;
        for (Map<String, Object> values : setter.getRows()) {
            int row = createNewEntryRow(entryKey);
            values.forEach((name, value) -> setValue(name, value, row));
        }
        init = wasInit;
    }

    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    public void deleteEntryRow(String entryKey, int row) {
        getEntryEntity(entryKey).remove(row);
    }

    /** The row of the entry that a person works on: the one whose cell was set last, else the first. */
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    /** Removes the entry rows that hold no value. */
    public void clearNoDataRow() {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                getEntryEntity(property.getName()).removeIf(row -> row.getDataEntityType().getProperties().stream()
                        .allMatch(field -> "id".equals(field.getName()) || Objects.equals(row.get(field.getName()),
                                ((DynamicProperty) field).defaultValue(row))));
            }
        }
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    public boolean getDataChanged() {
        return dataChanged;
    }

    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    private int currentRow(String name) {
        String entry = entryOf(name);
        return entry == null ? 0 : getEntryCurrentRowIndex(entry);
    }

    /** The head, or the row of the entry that declares the name; the head for an undeclared name. */
    private DynamicObject owner(String name, int row) {
        String entry = entryOf(name);
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    /** The entry or sub-entry that declares the name ("<ref>_id" names <ref>); null for a head field or an undeclared name. */
    private String entryOf(String name) {
        if (name.endsWith("_id") && type.getProperty(name) == null) {
            name = name.substring(0, name.length() - 3);
        }
        return type.getProperty(name) != null ? null : entryOf(type, name);
    }

    private static String entryOf(DynamicObjectType owner, String name) {
        for (IDataEntityProperty property : owner.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                String sub = itemType.getProperty(name) != null ? property.getName() : entryOf(itemType, name);
                if (sub != null) {
                    return sub;
                }
            }
        }
        return null;
    }
}
