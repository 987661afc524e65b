/*
 * An immutable node of a field tree that holds a field's id, key and display name, and names its
 * parent both by id and by key so that a lookup can match on either.
 */
package kd.scm.pbd.common.entity;

/**
 * 字段属性：字段树上的一个字段，及其父字段（按id或按标识）
 */
public class FieldProp {

    private final Object id;
    private final Object parentId;
    private final String key;
    private final String parentKey;
    private final String name;

    /**
     * Nothing is checked here, so any of the five values may be null.
     */
    public FieldProp(Object id, Object parentId, String key, String parentKey, String name) {
        this.id = id;
        this.parentId = parentId;
        this.key = key;
        this.parentKey = parentKey;
        this.name = name;
    }

    public Object getId() {
        return id;
    }

    /** "0" for a field at the top level */
    public Object getParentId() {
        return parentId;
    }

    public String getKey() {
        return key;
    }

    /** "bill" for a field at the top level */
    public String getParentKey() {
        return parentKey;
    }

    public String getName() {
        return name;
    }
}
