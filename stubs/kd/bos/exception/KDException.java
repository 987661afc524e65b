/* Stand-in for the host platform's business exception. */
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(String message) {
        super(message);
    }

    /** An error code's message with {0}-style arguments filled in. */
    public KDException(ErrorCode errorCode, Object... args) {
        super(java.text.MessageFormat.format(errorCode.getMessage(), args));
    }
}
