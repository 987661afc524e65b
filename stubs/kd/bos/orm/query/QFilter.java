/*
 * Stand-in for the host platform's query filter, evaluated for real against the in-memory store:
 * =, !=, <>, >, >=, <, <=, in, not in, like, not like, is null, is not null, joined by and / or
 * (and binds closer than or, as in SQL). A dotted path such as supplier.number follows referenced
 * records and entry rows; a filter holds when any value on the path matches. "<ref>.id" is the id a
 * reference stores, 0 when it is empty, even where no record of that id is there. A number in the place
 * of a property stands for itself, as in SQL's 1 = 1. A filter is kept as text in its serialized
 * form (Java serialization in Base64).
 */
package kd.bos.orm.query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Store;

/**
 * The test method evaluates a chain of filters. Each filter joined by and() or or() is kept in
 * order in nests and is tested whole, together with its own chain. Each or closes the running
 * and-group into the result, so a.and(b).or(c) holds when both a and b hold, or when c does. For a
 * single comparison, holds gathers every value its path reaches, and a path that reaches nothing
 * counts as one null. A negated operator holds exactly when its positive form matches none of
 * those values, so != holds only if no gathered value equals the filter's value.
 */
public class QFilter implements Serializable {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    /** A filter from one comparison written out, "left op right"; each ? takes the next param. */
    public static QFilter of(String expression, Object... params) {
        java.util.regex.Matcher parts = Pattern.compile("^\\s*([\\w.]+)\\s*(!=|<>|>=|<=|=|>|<)\\s*(.+?)\\s*$").matcher(expression);
        if (!parts.matches()) {
            throw new IllegalArgumentException("filter expression " + expression);
        }
        String right = parts.group(3);
        Object value = "?".equals(right) ? params[0] : right.replaceAll("^'(.*)'$", "$1");
        return new QFilter(parts.group(1), parts.group(2), value);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** This filter alone, as the array the query services take. */
    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String toSerializedString() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static QFilter fromSerializedString(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (QFilter) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether a record meets this filter and the filters joined to it. */
    public boolean test(DynamicObject record) {
        boolean any = false;
        boolean all = holds(record);
        for (Object[] nest : nests) {
            if ("or".equals(nest[0])) {
                any |= all;
                all = ((QFilter) nest[1]).test(record);
            } else {
                all &= ((QFilter) nest[1]).test(record);
            }
        }
        return any || all;
    }

    private boolean holds(DynamicObject record) {
        List<Object> found = new ArrayList<>();
        if (property.matches("-?\\d+")) {
            found.add(Long.parseLong(property));
        } else {
            collect(record, property.split("\\."), 0, found);
        }
        if (found.isEmpty()) {
            found.add(null);
        }
        boolean negative = cp.equals("!=") || cp.equals("<>") || cp.equals("not in") || cp.equals("not like");
        return found.stream().anyMatch(this::matches) != negative;
    }

    private static void collect(Object current, String[] path, int index, List<Object> found) {
        if (index == path.length) {
            found.add(current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current);
        } else if (current instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) current).forEach(row -> collect(row, path, index, found));
        } else if (current instanceof DynamicObject) {
            DynamicObject entity = (DynamicObject) current;
            Object next = entity.get(path[index]);
            DynamicProperty property = entity.getDataEntityType().getProperty(path[index]);
            if (property != null && property.getRefEntity() != null && index + 2 == path.length && "id".equals(path[index + 1])) {
                found.add(entity.get(path[index] + "_id"));
                return;
            }
            if (next != null && !(next instanceof DynamicObject) && index + 1 < path.length
                    && property != null && property.getRefEntity() != null) {
                next = Store.get(property.getRefEntity(), next);
            }
            collect(next, path, index + 1, found);
        } else {
            found.add(null);
        }
    }

    /** The positive form of the compare: != as =, not in as in, not like as like. */
    private boolean matches(Object actual) {
        switch (cp) {
            case "is null":
                return actual == null;
            case "is not null":
                return actual != null;
            case "in":
            case "not in":
                return values().stream().anyMatch(expected -> Integer.valueOf(0).equals(compare(actual, expected)));
            case "like":
            case "not like":
                String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return actual != null && Pattern.compile(regex, Pattern.DOTALL).matcher(actual.toString()).matches();
            default:
                Integer order = compare(actual, value);
                if (order == null) {
                    return false;
                }
                switch (cp) {
                    case "=":
                    case "!=":
                    case "<>":
                        return order == 0;
                    case ">":
                        return order > 0;
                    case ">=":
                        return order >= 0;
                    case "<":
                        return order < 0;
                    case "<=":
                        return order <= 0;
                    default:
                        throw new IllegalArgumentException("compare operator " + cp);
                }
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        } else if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        } else if (value != null && value.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                items.add(java.lang.reflect.Array.get(value, i));
            }
            return items;
        }
        return Collections.singletonList(value);
    }

    /** Orders two values as a database would: numbers by value, dates by time (a number as milliseconds), else as text. */
    private static Integer compare(Object actual, Object expected) {
        if (expected instanceof DynamicObject) {
            expected = ((DynamicObject) expected).getPkValue();
        }
        if (actual == null || expected == null) {
            return actual == expected ? 0 : null;
        } else if (actual instanceof Date && expected instanceof Date) {
            return ((Date) actual).compareTo((Date) expected);
        } else if (actual instanceof Date && expected instanceof Number) {
            return Long.compare(((Date) actual).getTime(), ((Number) expected).longValue());
        } else if (actual instanceof Boolean || expected instanceof Boolean) {
            return truth(actual) == truth(expected) ? 0 : null;
        }
        BigDecimal left = number(actual);
        BigDecimal right = number(expected);
        if (left != null && right != null && (actual instanceof Number || expected instanceof Number)) {
            return left.compareTo(right);
        }
        return actual.toString().compareTo(expected.toString());
    }

    private static boolean truth(Object value) {
        return value instanceof Boolean ? (Boolean) value : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + (value == null ? "" : " " + (value.getClass().isArray() ? values() : value)));
        nests.forEach(nest -> text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')'));
        return text.toString();
    }
}
