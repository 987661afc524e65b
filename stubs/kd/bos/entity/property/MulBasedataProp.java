/* Stand-in for the host platform's property of several base data records (its value is their ids as text). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {

    public MulBasedataProp(String name) {
        super(name, String.class, null);
    }
}
