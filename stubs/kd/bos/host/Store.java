/*
 * Part of the stand-in host: the one in-memory database, records by entity name. The host's data
 * services read and write it; readers get copies, so a change counts only once it is saved.
 */
package kd.bos.host;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public class Store {

    private static final Map<String, Map<String, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final Map<String, Set<String>> SAVED = new LinkedHashMap<>();
    private static final Map<String, Set<String>> DELETED = new LinkedHashMap<>();
    private static long nextId = 100000L;

    public static synchronized void reset() {
        TABLES.clear();
        SAVED.clear();
        DELETED.clear();
        nextId = 100000L;
    }

    /** Fills the store from {"entity": [{"id": 1, ...}, ...], ...}, then links references by id. */
    public static synchronized void load(JSONObject data) {
        if (data == null) {
            return;
        }
        for (String entity : data.keySet()) {
            for (Object row : data.getJSONArray(entity)) {
                DynamicObject record = fromJson(EntityMetadataCache.getDataEntityType(entity), (JSONObject) row);
                table(entity).put(String.valueOf(record.getPkValue()), record);
            }
        }
        new ArrayList<>(TABLES.values()).forEach(table -> table.values().forEach(Store::link));
    }

    public static synchronized DynamicObject get(String entity, Object id) {
        DynamicObject record = id == null ? null : table(entity).get(String.valueOf(id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id));
        return record == null ? null : record.copy();
    }

    public static synchronized List<DynamicObject> query(String entity, QFilter... filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject record : table(entity).values()) {
            boolean match = true;
            for (QFilter filter : filters) {
                match &= filter == null || filter.test(record);
            }
            if (match) {
                result.add(record.copy());
            }
        }
        return result;
    }

    /** Sorts records by "field [asc|desc], ..."; a field may be a dotted path, and an empty value comes first. */
    public static void sort(List<DynamicObject> records, String orderBy) {
        Comparator<DynamicObject> order = null;
        for (String part : orderBy == null || orderBy.isBlank() ? new String[0] : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> next = (one, other) -> compare(one.get(words[0]), other.get(words[0]));
            next = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? next.reversed() : next;
            order = order == null ? next : order.thenComparing(next);
        }
        if (order != null) {
            records.sort(order);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object one, Object other) {
        if (one == null || other == null) {
            return one == null ? (other == null ? 0 : -1) : 1;
        } else if (one instanceof Number && other instanceof Number) {
            return new BigDecimal(one.toString()).compareTo(new BigDecimal(other.toString()));
        }
        return one instanceof Comparable && one.getClass() == other.getClass() ? ((Comparable) one).compareTo(other) : one.toString().compareTo(other.toString());
    }

    /** Saves a copy of the entity under its type's name; a new one (id 0 or empty) and its new entry rows get ids. */
    public static synchronized Object save(DynamicObject entity) {
        Object id = giveId(entity);
        for (IDataEntityProperty property : entity.getDataEntityType().getProperties()) {
            if (entity.get(property.getName()) instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) entity.get(property.getName())).forEach(Store::giveId);
            }
        }
        String name = entity.getDataEntityType().getName();
        table(name).put(String.valueOf(id), entity.copy());
        SAVED.computeIfAbsent(name, key -> new LinkedHashSet<>()).add(String.valueOf(id));
        return id;
    }

    private static Object giveId(DynamicObject entity) {
        Object id = entity.getPkValue();
        if (id == null || "0".equals(id.toString()) || id.toString().isEmpty()) {
            id = newId();
            entity.set("id", id);
        }
        return id;
    }

    /** A new id, as the database gives a new record or entry row. */
    public static synchronized long newId() {
        return nextId++;
    }

    public static synchronized boolean delete(String entity, Object id) {
        boolean deleted = table(entity).remove(String.valueOf(id)) != null;
        if (deleted) {
            DELETED.computeIfAbsent(entity, key -> new LinkedHashSet<>()).add(String.valueOf(id));
        }
        return deleted;
    }

    /** The records saved and the ids deleted since the store was filled. */
    public static synchronized JSONObject changes() {
        JSONObject saved = new JSONObject(true);
        SAVED.forEach((entity, ids) -> {
            JSONArray rows = new JSONArray();
            ids.stream().map(table(entity)::get).filter(row -> row != null).forEach(row -> rows.add(toJson(row)));
            saved.put(entity, rows);
        });
        JSONObject changes = new JSONObject(true);
        changes.put("saved", saved);
        changes.put("deleted", new JSONObject(new LinkedHashMap<>(DELETED)));
        return changes;
    }

    private static Map<String, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, key -> new LinkedHashMap<>());
    }

    /** Builds an entity from JSON: arrays of objects (or an entry's empty array) become entry rows, objects nested entities. */
    public static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject entity = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            entity.set(entry.getKey(), fromJson(type, entry.getKey(), entry.getValue(), entity));
        }
        return entity;
    }

    private static Object fromJson(DynamicObjectType type, String name, Object value, DynamicObject owner) {
        DynamicProperty property = type.getProperty(name);
        if (value instanceof JSONArray && (((JSONArray) value).isEmpty() ? property instanceof EntryProp : ((JSONArray) value).get(0) instanceof JSONObject)) {
            DynamicObjectType itemType = property instanceof DynamicCollectionProperty
                    ? ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType() : new DynamicObjectType(name);
            DynamicObjectCollection rows = new DynamicObjectCollection(itemType, owner);
            ((JSONArray) value).forEach(row -> rows.add(fromJson(itemType, (JSONObject) row)));
            return rows;
        } else if (property instanceof DynamicCollectionProperty && value instanceof JSONArray) {
            return mulBasedata((DynamicCollectionProperty) property, (JSONArray) value, owner);
        } else if (value instanceof JSONObject) {
            return fromJson(property != null && property.getRefEntity() != null
                    ? EntityMetadataCache.getDataEntityType(property.getRefEntity()) : new DynamicObjectType(name), (JSONObject) value);
        }
        return convert(property == null ? null : property.getPropertyType(), value);
    }

    /** The rows of a multiple base data field, one for each record or id (found in the store when it is there). */
    public static DynamicObjectCollection mulBasedata(DynamicCollectionProperty property, Collection<?> values, DynamicObject owner) {
        DynamicObjectCollection rows = new DynamicObjectCollection(property.getDynamicCollectionItemPropertyType(), owner);
        String ref = property.getDynamicCollectionItemPropertyType().getProperty("fbasedataid").getRefEntity();
        for (Object value : values) {
            DynamicObject record = value instanceof DynamicObject ? (DynamicObject) value : get(ref, value);
            rows.addNew().set("fbasedataid", record == null ? value : record);
        }
        return rows;
    }

    /** Brings a value to a property's type: numbers to Long, Integer or BigDecimal, anything to text. */
    public static Object convert(Class<?> type, Object value) {
        if (value == null || type == null) {
            return value;
        } else if (type == Long.class && value instanceof Number) {
            return ((Number) value).longValue();
        } else if (type == Integer.class && value instanceof Number) {
            return ((Number) value).intValue();
        } else if (type == BigDecimal.class && value instanceof Number) {
            return new BigDecimal(value.toString());
        } else if (type == Boolean.class && !(value instanceof Boolean)) {
            return "1".equals(value.toString()) || "true".equals(value.toString());
        } else if (type == Date.class && value instanceof String && !value.toString().isEmpty()) {
            try {
                return new SimpleDateFormat(value.toString().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(value.toString());
            } catch (java.text.ParseException e) {
                throw new IllegalArgumentException("date " + value, e);
            }
        } else if (type == String.class) {
            return value.toString();
        }
        return value;
    }

    /** Replaces the ids held by reference properties with the records they name. */
    public static void link(DynamicObject entity) {
        for (IDataEntityProperty declared : entity.getDataEntityType().getProperties()) {
            DynamicProperty property = (DynamicProperty) declared;
            Object value = entity.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(Store::link);
            } else if (property.getRefEntity() != null && value != null && !(value instanceof DynamicObject)) {
                DynamicObject record = table(property.getRefEntity()).get(String.valueOf(value));
                entity.set(property.getName(), record != null ? record : value);
            }
        }
    }

    /** An entity as JSON: its values, with referenced entities by id and entry rows as lists. */
    public static Object toJson(Object value) {
        if (value instanceof DynamicObject) {
            JSONObject json = new JSONObject(true);
            ((DynamicObject) value).getDataEntityType().getProperties().forEach(property -> {
                Object field = ((DynamicObject) value).get(property.getName());
                json.put(property.getName(), field instanceof DynamicObject ? ((DynamicObject) field).getPkValue() : toJson(field));
            });
            return json;
        } else if (value instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            ((DynamicObjectCollection) value).forEach(row -> rows.add(toJson(row)));
            return rows;
        } else if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value;
    }
}
