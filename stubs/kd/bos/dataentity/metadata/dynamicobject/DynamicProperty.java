/*
 * Stand-in for the host platform's dynamic property: a name, a value type, the value a new entity
 * gets, and for a reference the entity it points at.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final Class<?> propertyType;
    private final String refEntity;

    public DynamicProperty(String name, Class<?> propertyType, String refEntity) {
        this.name = name;
        this.propertyType = propertyType;
        this.refEntity = refEntity;
    }

    public String getName() {
        return name;
    }

    public Class<?> getPropertyType() {
        return propertyType;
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
