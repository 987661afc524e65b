/*
 * Stand-in for the host platform's dynamic entity type. Declared properties come from the form's
 * metadata file; a type with none declared takes each property as a value is first set. Its
 * display name is its name when the metadata gives none. Properties removed from its property list
 * leave the type; a clone has a list of its own.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements Cloneable {

    private String name;
    private Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private LocaleString displayName;

    public DynamicObjectType(String name) {
        this.name = name;
        addProperty(new DynamicProperty("id", Long.class, null));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection result = new DataEntityPropertyCollection(property -> properties.remove(property.getName()));
        result.addAll(properties.values());
        return result;
    }

    public DynamicProperty getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        property.setOrdinal(properties.containsKey(property.getName()) ? properties.get(property.getName()).getOrdinal() : properties.size());
        properties.put(property.getName(), property);
    }

    public void registerCollectionProperty(DynamicCollectionProperty property) {
        addProperty(property);
    }

    /** A copy with a list of properties of its own. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new LinkedHashMap<>(properties);
        return copy;
    }

    /** Declares a property for a value set under a name that the type does not hold yet. */
    public DynamicProperty ensureProperty(String propertyName, Object value) {
        DynamicProperty property = properties.get(propertyName);
        if (property == null) {
            property = value instanceof DynamicObjectCollection
                    ? new DynamicCollectionProperty(propertyName, ((DynamicObjectCollection) value).getDynamicObjectType())
                    : new DynamicProperty(propertyName, typeOf(value), null);
            addProperty(property);
        }
        return property;
    }

    private static Class<?> typeOf(Object value) {
        if (value instanceof Boolean || value instanceof Date || value instanceof DynamicObject || value instanceof String) {
            return value.getClass();
        } else if (value instanceof BigDecimal || value instanceof Double || value instanceof Float) {
            return BigDecimal.class;
        }
        return Object.class;
    }
}
