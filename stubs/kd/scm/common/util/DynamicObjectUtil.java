/* Replacement for the maker's data entity utility: property names and values, and an entity's fields as a select list. */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class DynamicObjectUtil {

    /** Each entity's value of the property, as text. */
    public static List<String> getProVal2List(DynamicObject[] entities, String property) {
        List<String> values = new ArrayList<>();
        for (DynamicObject entity : entities) {
            values.add(entity.getString(property));
        }
        return values;
    }

    /** The entity's head fields joined by commas; with entries, each entry's fields as entry.field too. */
    public static String getSelectfields(String entityName, boolean withEntries) {
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityName).getProperties()) {
            if (!(property instanceof DynamicCollectionProperty)) {
                fields.add(property.getName());
            } else if (withEntries) {
                getEntryentityProperties(((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType())
                        .forEach(field -> fields.add(property.getName() + "." + field));
            }
        }
        return String.join(",", fields);
    }

    public static List<String> getEntryentityProperties(DynamicObjectType entryType) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty property : entryType.getProperties()) {
            names.add(property.getName());
        }
        return names;
    }

    /** The names of the entity's properties. */
    public static List<String> getDynamicAllProperties(DynamicObject entity) {
        return getEntryentityProperties(entity.getDataEntityType());
    }
}
