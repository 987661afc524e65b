/* Stand-in for the host platform's error of a formula that cannot be read or computed. */
package kd.bos.formula.excel;

public class FormulaException extends RuntimeException {

    public FormulaException(String message, Throwable cause) {
        super(message, cause);
    }
}
