/*
 * Stand-in for the host platform's builder of a filter condition on an entity: the script and the
 * readable text ("field compare first-value" per row, joined by " AND "), and the query filter. A
 * field that only an entry holds is found under that entry.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final MainEntityType mainType;
    private final FilterCondition condition;

    public FilterBuilder(MainEntityType mainType, FilterCondition condition) {
        this.mainType = mainType;
        this.condition = condition;
    }

    public String[] buildFilterScript() {
        List<String> scripts = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        for (SimpleFilterRow row : condition.getFilterRow()) {
            List<Object> values = values(row);
            String compare = row.getCompareType();
            String first = values.isEmpty() ? "" : " " + values.get(0);
            scripts.add(path(row.getFieldName()) + " " + compare + (values.isEmpty() ? "" : " " + values));
            texts.add((row.getFieldName() + " " + compare + first).trim());
        }
        return new String[]{String.join(" AND ", scripts), String.join(" AND ", texts)};
    }

    /** Builds the filter; here getQFilter builds it from the rows each time. */
    public void buildFilter() {
    }

    /** The rows as one query filter: between takes two values, in all of them, the others the first. */
    public QFilter getQFilter() {
        QFilter result = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            List<Object> values = values(row);
            String compare = row.getCompareType().toLowerCase();
            QFilter filter;
            if ("between".equals(compare)) {
                filter = new QFilter(path(row.getFieldName()), ">=", values.get(0)).and(path(row.getFieldName()), "<=", values.get(1));
            } else if (compare.contains("null")) {
                filter = new QFilter(path(row.getFieldName()), compare);
            } else {
                filter = new QFilter(path(row.getFieldName()), compare, compare.contains("in") ? values : values.get(0));
            }
            result = result == null ? filter : result.and(filter);
        }
        return result;
    }

    private static List<Object> values(SimpleFilterRow row) {
        List<Object> values = new ArrayList<>();
        if (row.getValue() != null) {
            row.getValue().forEach(value -> values.add(value.getValue()));
        }
        return values;
    }

    private String path(String fieldName) {
        String head = fieldName.split("\\.")[0];
        if (mainType.getProperty(head) == null) {
            for (IDataEntityProperty property : mainType.getProperties()) {
                if (property instanceof DynamicCollectionProperty
                        && ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType().getProperty(head) != null) {
                    return property.getName() + "." + fieldName;
                }
            }
        }
        return fieldName;
    }
}
