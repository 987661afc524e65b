/* Stand-in for the host platform's designed large text field: its text under its key, the full value under "<key>_tag". */
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.EntityType;
import kd.bos.entity.property.TextProp;

public class LargeTextField extends Field<TextProp> {

    @Override
    public void registerProperty(EntityType entityType) {
        super.registerProperty(entityType);
        entityType.addProperty(new TextProp(getKey() + "_tag"));
    }
}
