/*
 * Stand-in for the host platform's string helpers, handed on to commons-lang3; the platform's own
 * additions (blank values of any kind, e-mail and mobile number forms) are written here.
 */
package kd.bos.dataentity.utils;

public class StringUtils extends org.apache.commons.lang3.StringUtils {

    public static boolean isBlank(Object value) {
        return value == null || isBlank(value.toString());
    }

    public static boolean isEmail(String text) {
        return text != null && text.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    }

    /** A mainland mobile number: 11 digits beginning with 1. */
    public static boolean isPhoneNumberValid(String text) {
        return text != null && text.matches("1\\d{10}");
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }
}
