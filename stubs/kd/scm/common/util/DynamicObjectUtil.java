/* Replacement for the maker's data entity utility: property names and values. */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectUtil {

    /** Each entity's value of the property, as text. */
    public static List<String> getProVal2List(DynamicObject[] entities, String property) {
        List<String> values = new ArrayList<>();
        for (DynamicObject entity : entities) {
            values.add(entity.getString(property));
        }
        return values;
    }

    public static List<String> getEntryentityProperties(DynamicObjectType entryType) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty property : entryType.getProperties()) {
            names.add(property.getName());
        }
        return names;
    }
}
