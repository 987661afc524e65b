/*
 * Looks up a field in a flat list of field properties and returns the first match.
 */
package kd.scm.pbd.common.utils;

import java.util.List;

import kd.scm.pbd.common.entity.FieldProp;

/**
 * 字段属性工具
 */
public class FieldPropUtils {

    /**
     * 查找字段：给出id时按id，否则按标识
     * @return 找到的字段，没有则为null
     */
    public static FieldProp findCheckedField(Object id, String key, List<FieldProp> fieldProps) {
        for (FieldProp prop : fieldProps) {
            // Once an id is given the key is ignored, even if no id matches. When both are null,
            // nothing matches.
            if (id != null ? id.equals(prop.getId()) : key != null && key.equals(prop.getKey())) {
                return prop;
            }
        }
        return null;
    }
}
