/* Stand-in for the host platform's drop-down property (metadata kind "combo"; its value is the item's value). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {

    public ComboProp(String name) {
        super(name, String.class, null);
    }
}
