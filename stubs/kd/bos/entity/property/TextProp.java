/* Stand-in for the host platform's text field property (metadata kind "text"). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {

    public TextProp(String name) {
        super(name, String.class, null);
    }
}
