/* Stand-in for the host platform's check box property (metadata kind "boolean"). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {

    public BooleanProp(String name) {
        super(name, Boolean.class, null);
    }
}
