/* Stand-in for the host platform's selected rows of a list. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Objects;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    /** The distinct primary keys: rows of one record's entry give its key once. */
    public Object[] getPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getPrimaryKeyValue).distinct().toArray();
    }

    public Object[] getEntryPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getEntryPrimaryKeyValue).filter(Objects::nonNull).distinct().toArray();
    }
}
