/*
 * Stand-in for the host platform's query service, on the in-memory store. As a database join
 * would, a query gives one flat row per combination of the entry rows that the selected (and
 * ordering) fields pass through; each row holds the selected fields under their dotted names
 * (or the alias written after one, as in "entryentity.goods.number sku"),
 * references by id. Filters are tested on each such row.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        List<String> fields = new ArrayList<>();
        List<String> aliases = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("\\s+");
            fields.add(parts[0]);
            aliases.add(parts[parts.length - 1]);
        }
        List<String> paths = new ArrayList<>(fields);
        List<String[]> orders = new ArrayList<>();
        for (String order : orderBy == null || orderBy.isBlank() ? new String[0] : orderBy.split(",")) {
            String[] parts = order.trim().split("\\s+");
            orders.add(parts);
            paths.add(parts[0]);
        }
        List<DynamicObject> joined = new ArrayList<>();
        for (DynamicObject record : Store.query(entityName)) {
            for (DynamicObject row : join(record, paths)) {
                boolean match = true;
                for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                    match &= filter == null || filter.test(row);
                }
                if (match) {
                    joined.add(row);
                }
            }
        }
        for (int i = orders.size() - 1; i >= 0; i--) {
            String[] order = orders.get(i);
            // Values are ordered by their text form, as decimals when both sides parse as numbers,
            // so a date or other value sorts by its string, where a database orders by the
            // column's type.
            Comparator<DynamicObject> comparator = Comparator.comparing(row -> java.util.Objects.toString(value(row, order[0]), null),
                    Comparator.nullsFirst(QueryServiceHelper::compareText));
            joined.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(entityName), null);
        for (DynamicObject row : joined) {
            DynamicObject flat = new DynamicObject(result.getDynamicObjectType());
            for (int i = 0; i < fields.size(); i++) {
                flat.set(aliases.get(i), value(row, fields.get(i)));
            }
            result.add(flat);
        }
        return result;
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Store.query(entityName, filters).isEmpty();
    }

    /**
     * This DataSet holds every row already in memory, where the platform's DataSet reads rows from
     * the database as they are taken and is closed after use.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return new DataSet(query(entityName, selectFields, filters, orderBy));
    }

    /** At most top rows. */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, orderBy);
        while (rows.size() > top) {
            rows.remove(rows.size() - 1);
        }
        return new DataSet(rows);
    }

    public static boolean exists(String entityName, Object pk) {
        return exists(entityName, new QFilter[] {new QFilter("id", "=", pk)});
    }

    /** The record once for each entry row the paths pass through, each copy holding only that row. */
    private static List<DynamicObject> join(DynamicObject record, List<String> paths) {
        List<DynamicObject> rows = new ArrayList<>();
        rows.add(record);
        for (String path : paths) {
            String[] names = path.split("\\.");
            for (int depth = 0; depth < names.length; depth++) {
                List<DynamicObject> expanded = new ArrayList<>();
                for (DynamicObject row : rows) {
                    Object owner = walk(row, names, depth);
                    Object value = owner instanceof DynamicObject ? ((DynamicObject) owner).get(names[depth]) : null;
                    if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).size() > 1) {
                        for (int i = 0; i < ((DynamicObjectCollection) value).size(); i++) {
                            DynamicObject copy = row.copy();
                            DynamicObject copyOwner = (DynamicObject) walk(copy, names, depth);
                            DynamicObjectCollection all = copyOwner.getDynamicObjectCollection(names[depth]);
                            DynamicObjectCollection one = new DynamicObjectCollection(all.getDynamicObjectType(), copyOwner);
                            one.add(all.get(i));
                            copyOwner.set(names[depth], one);
                            expanded.add(copy);
                        }
                    } else {
                        expanded.add(row);
                    }
                }
                rows = expanded;
            }
        }
        return rows;
    }

    /** What the first names of the path lead to: entries give their (only) row, references their record. */
    private static Object walk(DynamicObject row, String[] names, int depth) {
        Object current = row;
        for (int i = 0; i < depth && current != null; i++) {
            DynamicObject entity = (DynamicObject) current;
            current = entity.get(names[i]);
            if (current instanceof DynamicObjectCollection) {
                current = ((DynamicObjectCollection) current).isEmpty() ? null : ((DynamicObjectCollection) current).get(0);
            } else if (current != null && !(current instanceof DynamicObject) && i + 1 < depth) {
                DynamicProperty property = entity.getDataEntityType().getProperty(names[i]);
                current = property != null && property.getRefEntity() != null ? Store.get(property.getRefEntity(), current) : null;
            }
        }
        return current;
    }

    private static Object value(DynamicObject row, String path) {
        String[] names = path.split("\\.");
        Object value = walk(row, names, names.length);
        if (value == null && names.length > 1 && "id".equals(names[names.length - 1])) {
            Object owner = walk(row, names, names.length - 2);
            value = owner instanceof DynamicObject ? ((DynamicObject) owner).get(names[names.length - 2]) : null;
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static int compareText(String left, String right) {
        try {
            return new java.math.BigDecimal(left).compareTo(new java.math.BigDecimal(right));
        } catch (NumberFormatException e) {
            return left.compareTo(right);
        }
    }
}
