/* Stand-in for the host platform's status a bill is shown in, as the list opens it. */
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW
}
