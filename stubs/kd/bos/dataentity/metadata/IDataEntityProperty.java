/* Stand-in for the host platform's data entity property. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty {

    String getName();

    Class<?> getPropertyType();

    /** The entity type that holds the property. */
    DynamicObjectType getParent();

    LocaleString getDisplayName();
}
