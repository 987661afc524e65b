/* Stand-in for the host platform's result of an early-warning condition check. */
package kd.bos.entity.earlywarn.warn;

public class EarlyWarnConditionCheckResult {

    private final int code;
    private final String message;

    public EarlyWarnConditionCheckResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
