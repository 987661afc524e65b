/* Stand-in for the host platform's common filter column on base data: its items are the base data records. */
package kd.bos.filter;

public class CommonBaseDataFilterColumn extends CommonFilterColumn {

    public CommonBaseDataFilterColumn(String fieldName) {
        super(fieldName);
    }
}
