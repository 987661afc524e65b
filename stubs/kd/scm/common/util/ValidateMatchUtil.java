/* Replacement for the maker's validation utility. */
package kd.scm.common.util;

public class ValidateMatchUtil {

    /** Whether the text is a number above zero, such as "12" or "0.5". */
    public static boolean isPositiveNumber(String text) {
        return text != null && text.matches("\\d+(\\.\\d+)?") && new java.math.BigDecimal(text).signum() > 0;
    }
}
