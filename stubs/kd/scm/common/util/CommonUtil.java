/* Replacement for the maker's shared helper: a list of numbers as an int array; a value as a decimal. */
package kd.scm.common.util;

import java.util.List;

public class CommonUtil {

    /** The value as a decimal: null stays null, a number or its text is read. */
    public static java.math.BigDecimal getBigDecimalPro(Object value) {
        return value == null || value instanceof java.math.BigDecimal ? (java.math.BigDecimal) value : new java.math.BigDecimal(value.toString());
    }

    public static int[] list2Array(List<?> list) {
        return list.stream().mapToInt(item -> ((Number) item).intValue()).toArray();
    }
}
