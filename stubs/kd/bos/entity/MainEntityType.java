/*
 * Stand-in for the host platform's main entity type of a form or bill: itself and its entries, their
 * fields and their primary keys.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }

    /** The entity's table: "t_" and its name. */
    public String getAlias() {
        return "t_" + getName();
    }

    /** This type under its name, then each entry's row type under the entry's key. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        for (IDataEntityProperty property : getProperties()) {
            if (property instanceof DynamicCollectionProperty
                    && ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType() instanceof EntityType) {
                entities.put(property.getName(), (EntityType) ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType());
            }
        }
        return entities;
    }

    /** The fields of this type and of its entries by key; primary keys and entries are no fields. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType entity : getAllEntities().values()) {
            for (IDataEntityProperty property : entity.getProperties()) {
                if (!"id".equals(property.getName()) && !(property instanceof DynamicCollectionProperty)) {
                    fields.put(property.getName(), property);
                }
            }
        }
        return fields;
    }

    /** The field or entry of that key ("entry.field" names a field by its key too), on this type or on an entry; null when none. */
    public IDataEntityProperty findProperty(String name) {
        name = name.substring(name.lastIndexOf('.') + 1);
        for (EntityType entity : getAllEntities().values()) {
            if (entity.getProperty(name) != null) {
                return entity.getProperty(name);
            }
        }
        return null;
    }

    /** The primary key of this type and of each entry. */
    public List<ISimpleProperty> getPkList() {
        List<ISimpleProperty> keys = new ArrayList<>();
        getAllEntities().values().forEach(entity -> keys.add(entity.getProperty("id")));
        return keys;
    }
}
