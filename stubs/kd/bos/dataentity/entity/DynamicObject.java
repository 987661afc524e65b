/*
 * Stand-in for the host platform's data entity: values by property name over a type. A new entity
 * holds each declared property's default value. "<ref>_id" reads the id that reference <ref> stores
 * (0 when it is empty, as every id here is a long); setting it sets the reference to that record of
 * the store.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Store;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject() {
        this(new DynamicObjectType(""));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty property : type.getProperties()) {
            values.put(property.getName(), type.getProperty(property.getName()).defaultValue(this));
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    /** The value of the type's property at that index (0 is the id). */
    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public DynamicObject getDynamicObject(int index) {
        return (DynamicObject) get(index);
    }

    /** A value by name, or by a dotted path through referenced entities (supplier.number). */
    public Object get(String name) {
        if (!values.containsKey(name) && name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) != null) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            boolean reference = type.getProperty(name.substring(0, name.length() - 3)).getRefEntity() != null;
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref == null && reference ? 0L : ref;
        }
        int dot = name.indexOf('.');
        if (dot > 0 && !values.containsKey(name)) {
            Object head = values.get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        return values.get(name);
    }

    public void set(String name, Object value) {
        String refName = name.endsWith("_id") ? name.substring(0, name.length() - 3) : null;
        DynamicProperty ref = refName == null ? null : type.getProperty(refName);
        if (!values.containsKey(name) && ref != null && ref.getRefEntity() != null) {
            values.put(refName, value == null ? null : Store.get(ref.getRefEntity(), value));
            return;
        }
        type.ensureProperty(name, value);
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString()) || "true".equals(value.toString()));
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value instanceof Number ? ((Number) value).longValue() : value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null || value.toString().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null) {
            value = new DynamicObjectCollection(new DynamicObjectType(name), this);
            set(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    /** A copy whose entries are copied too; referenced entities are shared. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        values.forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) value).getDynamicObjectType(), copy);
                ((DynamicObjectCollection) value).forEach(row -> rows.add(row.copy()));
                value = rows;
            }
            copy.values.put(name, value);
        });
        return copy;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
