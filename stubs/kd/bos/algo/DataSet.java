/* Stand-in for the host platform's data set: the rows of a query, read once, closed after. */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final List<DynamicObject> all;
    private final Iterator<DynamicObject> unread;

    public DataSet(List<DynamicObject> rows) {
        this.all = rows;
        this.unread = rows.iterator();
    }

    /** Every row of the set, read or not. */
    public List<DynamicObject> getRows() {
        return all;
    }

    public DataSet copy() {
        return new DataSet(all);
    }

    public boolean hasNext() {
        return unread.hasNext();
    }

    public Row next() {
        DynamicObject row = unread.next();
        return new Row() {
            public Object get(String field) {
                return row.get(field);
            }

            public String getString(String field) {
                return row.getString(field);
            }

            public Long getLong(String field) {
                return row.get(field) == null ? null : row.getLong(field);
            }
        };
    }

    public Iterator<Row> iterator() {
        return this;
    }

    public void close() {
    }
}
