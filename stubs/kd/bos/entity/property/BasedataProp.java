/* Stand-in for the host platform's base-data field property (metadata kind "basedata:<entity>"). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    public BasedataProp(String name, String refEntity) {
        super(name, Object.class, refEntity);
    }
}
