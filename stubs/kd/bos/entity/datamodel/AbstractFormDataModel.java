/*
 * Stand-in for the host platform's form data model: one data entity of the form's type. A name is
 * looked up on the head first, then in the entries; setting a changed value tells the listener
 * (the view, which fires propertyChanged). A reference set by id gets the record from the store.
 */
package kd.bos.entity.datamodel;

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

public class AbstractFormDataModel implements IDataModel {

    private final MainEntityType type;
    private DynamicObject dataEntity;
    private final Consumer<PropertyChangedArgs> listener;

    public AbstractFormDataModel(String entityName, Consumer<PropertyChangedArgs> listener) {
        this.type = EntityMetadataCache.getDataEntityType(entityName);
        this.dataEntity = new DynamicObject(type);
        this.listener = listener;
    }

    public MainEntityType getDataEntityType() {
        return type;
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

    public Object getValue(String name) {
        return getValue(name, 0);
    }

    public Object getValue(String name, int row) {
        DynamicObject owner = owner(name, row);
        return owner == null ? null : owner.get(name);
    }

    public void setValue(String name, Object value) {
        setValue(name, value, 0);
    }

    public void setValue(String name, Object value, int row) {
        DynamicObject owner = owner(name, row);
        if (owner == null) {
            return;
        }
        DynamicProperty property = owner.getDataEntityType().getProperty(name);
        if (property != null && property.getRefEntity() != null && value != null && !(value instanceof DynamicObject)) {
            value = Store.get(property.getRefEntity(), value);
        } else if (property != null) {
            value = Store.convert(property.getPropertyType(), value);
        }
        Object old = owner.get(name);
        if (!Objects.equals(old, value)) {
            owner.set(name, value);
            listener.accept(new PropertyChangedArgs(owner.getDataEntityType().getProperty(name),
                    new ChangeData[]{new ChangeData(row, owner, old, value)}));
        }
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        return rows.size() - 1;
    }

    /** The head, or the row of the entry that declares the name; the head for an undeclared name. */
    private DynamicObject owner(String name, int row) {
        if (type.getProperty(name) != null) {
            return dataEntity;
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                if (itemType.getProperty(name) != null) {
                    DynamicObjectCollection rows = getEntryEntity(property.getName());
                    return row >= 0 && row < rows.size() ? rows.get(row) : null;
                }
            }
        }
        return dataEntity;
    }
}
