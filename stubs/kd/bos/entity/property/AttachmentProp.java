/* Stand-in for the host platform's attachment property (metadata kind "attachment"): its value is the attachments' rows. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AttachmentProp extends DynamicProperty {

    public AttachmentProp(String name) {
        super(name, Object.class, null);
    }
}
