/*
 * Turns a dotted field key into display names in one language. It walks segment by segment from
 * the main entity into entry item types and referenced basedata entities.
 */
package kd.scm.pbd.common.utils;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;

/**
 * 多语言工具。
 */
public class MultiLangUtils {

    /**
     * 字段标识（可为"分录.字段"、"基础资料.字段"）在该语言下的名称，各段以"."相连；找不到的段保留标识。
     */
    public static String getEntityKeyWithLang(String langName, MainEntityType dt, String fieldKey) {
        StringBuilder names = new StringBuilder();
        DynamicObjectType type = dt;
        for (String key : fieldKey.split("\\.")) {
            // The first segment is found with findProperty on the main type, and later ones only
            // among the direct properties of the type reached so far. Once no type is left, every
            // remaining segment is kept as its key.
            IDataEntityProperty property = type == null ? null : type == dt ? dt.findProperty(key) : type.getProperty(key);
            String name = property == null ? null : property.getDisplayName().get(langName);
            names.append(names.length() > 0 ? "." : "").append(name == null ? key : name);
            type = property instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType()
                    : property instanceof BasedataProp ? EntityMetadataCache.getDataEntityType(((BasedataProp) property).getRefEntity()) : null;
        }
        return names.toString();
    }
}
