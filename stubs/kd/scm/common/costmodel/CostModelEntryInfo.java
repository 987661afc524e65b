/* Replacement for the maker's shared cost model library (not served): what the sheet needs of one cost model tree row. */
package kd.scm.common.costmodel;

public class CostModelEntryInfo {

    private String name;
    private String itemtype;
    private String bizobject;
    private boolean pricecomparable;
    private int headerRow;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getItemtype() {
        return itemtype;
    }

    public void setItemtype(String itemtype) {
        this.itemtype = itemtype;
    }

    public String getBizobject() {
        return bizobject;
    }

    public void setBizobject(String bizobject) {
        this.bizobject = bizobject;
    }

    public boolean isPricecomparable() {
        return pricecomparable;
    }

    public void setPricecomparable(boolean pricecomparable) {
        this.pricecomparable = pricecomparable;
    }

    /** The header row of the row's cell: its level less one, within the header's depth. */
    public int getHeaderRow() {
        return headerRow;
    }

    public void setHeaderRow(int headerRow) {
        this.headerRow = headerRow;
    }
}
