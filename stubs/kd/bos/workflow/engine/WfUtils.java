/* Stand-in for the host platform's workflow helpers: whether a value is empty text. */
package kd.bos.workflow.engine;

public class WfUtils {

    public static boolean isEmptyString(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotEmptyString(Object value) {
        return !isEmptyString(value);
    }
}
