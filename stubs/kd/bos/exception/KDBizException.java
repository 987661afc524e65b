/* Stand-in for the host platform's business exception, which the platform shows its user as an error. */
package kd.bos.exception;

public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(message);
    }
}
