/* Stand-in for the host platform's operation column of a grid. */
package kd.bos.form.control;

public class OperationColumn extends Control {
}
