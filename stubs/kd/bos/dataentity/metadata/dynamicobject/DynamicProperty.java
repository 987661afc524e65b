/*
 * Stand-in for the host platform's dynamic property: a name, a value type, the value a new entity
 * gets, for a reference the entity it points at, the type that holds it and its display name (the
 * name when the metadata gives none).
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicProperty implements ISimpleProperty {

    private String name;
    private final Class<?> propertyType;
    private final String refEntity;
    private DynamicObjectType parent;
    private LocaleString displayName;
    private int ordinal;

    public DynamicProperty(String name, Class<?> propertyType, String refEntity) {
        this.name = name;
        this.propertyType = propertyType;
        this.refEntity = refEntity;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The index of the property in its type. */
    public int getOrdinal() {
        return ordinal;
    }

    void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The entity a reference property points at, else null. */
    public String getRefEntity() {
        return refEntity;
    }

    /** The value this property has on a new data entity. */
    public Object defaultValue(DynamicObject owner) {
        if (propertyType == Boolean.class) {
            return Boolean.FALSE;
        } else if (propertyType == Integer.class) {
            return 0;
        } else if (propertyType == Long.class) {
            return 0L;
        } else if (propertyType == BigDecimal.class) {
            return BigDecimal.ZERO;
        } else if (propertyType == String.class) {
            return "";
        }
        return null;
    }
}
