/* Stand-in for the host platform's status a bill is shown in. */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
