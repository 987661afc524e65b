/*
 * Stand-in for the host platform's entity metadata cache. A form or entity whose metadata file
 * (metadata/<name>.json on the class path) the project ships gets the fields and entries declared
 * there, e.g. {"fields": {"done": "boolean", "supplier": "basedata:bd_supplier"},
 * "entries": {"entryentity": {"qty": "decimal"}}}; any other name gets a type that takes each
 * property as a value is first set.
 */
package kd.bos.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Metadata;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, name -> {
            MainEntityType type = new MainEntityType(name);
            JSONObject metadata = Metadata.of(name);
            addFields(type, metadata.getJSONObject("fields"));
            JSONObject entries = metadata.getJSONObject("entries");
            if (entries != null) {
                for (String entry : entries.keySet()) {
                    DynamicObjectType itemType = new DynamicObjectType(entry);
                    addFields(itemType, entries.getJSONObject(entry));
                    type.addProperty(new EntryProp(entry, itemType));
                }
            }
            return type;
        });
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (String field : fields.keySet()) {
            String kind = fields.getString(field);
            String ref = kind.startsWith("basedata:") ? kind.substring("basedata:".length()) : null;
            Class<?> valueType = ref != null ? Object.class : switch (kind) {
                case "boolean" -> Boolean.class;
                case "integer" -> Integer.class;
                case "long" -> Long.class;
                case "decimal" -> BigDecimal.class;
                case "date" -> Date.class;
                default -> String.class;
            };
            type.addProperty(new DynamicProperty(field, valueType, ref));
        }
    }
}
