/*
 * Stand-in for the host platform's designed field: its id, key, name and must-input, and the
 * property of type T it registers on an entity type (a text property for a plain field).
 */
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.TextProp;

public class Field<T extends DynamicProperty> {

    private String id;
    private String key;
    private LocaleString name;
    private boolean mustInput;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** Adds the field's property, under its key and with its name, to the entity type. */
    public void registerProperty(EntityType entityType) {
        DynamicProperty property = createDynamicProperty();
        if (name != null) {
            property.setDisplayName(name);
        }
        entityType.addProperty(property);
    }

    protected DynamicProperty createDynamicProperty() {
        return new TextProp(key);
    }
}
