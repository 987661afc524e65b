/* Replacement for the maker's shared API connector library: reads a value as a boolean (true, "true" or 1) or as text (JSON for maps and lists). */
package kd.scm.common.helper.apiconnector.api.util;

public class Parser {

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString().trim()) || "1".equals(value.toString().trim()));
    }

    public static String toString(Object value) {
        return value == null || value instanceof String ? (String) value : com.alibaba.fastjson.JSON.toJSONString(value);
    }
}
