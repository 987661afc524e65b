/* Stand-in for the host platform's picture property: its value is the picture's address. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class PictureProp extends DynamicProperty {

    public PictureProp(String name) {
        super(name, String.class, null);
    }
}
