package kd.scm.pbd.common.entity;

/**
 * One value cell of the cost quotation comparison: the value shown, the cost model entry it
 * belongs to, whether it is a subtotal or a total (the cells the lowest price is marked on),
 * whether its column is hidden, and where the cell is on the sheet.
 */
public class CostCellValueInfo {

    private Object value;
    private Long costitementryid;
    private boolean subtotal;
    private boolean total;
    private boolean hide;
    private int rowIndex;
    private int columnIndex;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Long getCostitementryid() {
        return costitementryid;
    }

    public void setCostitementryid(Long costitementryid) {
        this.costitementryid = costitementryid;
    }

    public boolean isSubtotal() {
        return subtotal;
    }

    public void setSubtotal(boolean subtotal) {
        this.subtotal = subtotal;
    }

    public boolean isTotal() {
        return total;
    }

    public void setTotal(boolean total) {
        this.total = total;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    public void setColumnIndex(int columnIndex) {
        this.columnIndex = columnIndex;
    }
}
