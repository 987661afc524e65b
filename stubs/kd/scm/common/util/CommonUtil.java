/* Replacement for the maker's shared helper: a list of numbers as an int array. */
package kd.scm.common.util;

import java.util.List;

public class CommonUtil {

    public static int[] list2Array(List<?> list) {
        return list.stream().mapToInt(item -> ((Number) item).intValue()).toArray();
    }
}
