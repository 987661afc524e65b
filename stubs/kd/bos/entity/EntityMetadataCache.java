/*
 * Stand-in for the host platform's entity metadata cache. A form or entity whose metadata file
 * (metadata/<name>.json on the class path) the project ships gets the fields and entries declared
 * there, e.g. {"fields": {"done": "boolean", "supplier": "basedata:bd_supplier"},
 * "entries": {"entryentity": {"qty": "decimal"}}}, with "kind" "bill" or "basedata" for a bill's or
 * base data's type, "mainorg:<entity>" for a main-organisation field, "mulbasedata:<entity>" for
 * several base data records (rows of "fbasedataid"), "picture" for a picture's address, "combo" for a drop-down, "attachment" for attachments, an object for an entry's sub-entry, and display
 * names by key under "names"; any other name gets a type that takes each property as a value is first set. The
 * operations of an entity are declared there too, as "operations": {"save": "Save"} (key and name).
 */
package kd.bos.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.TextProp;
import kd.bos.host.Metadata;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, name -> {
            JSONObject metadata = Metadata.of(name);
            String kind = metadata.getString("kind");
            MainEntityType type = "bill".equals(kind) ? new BillEntityType(name)
                    : "basedata".equals(kind) ? new BasedataEntityType(name) : new MainEntityType(name);
            JSONObject names = metadata.getJSONObject("names") == null ? new JSONObject() : metadata.getJSONObject("names");
            addFields(type, metadata.getJSONObject("fields"), names);
            JSONObject entries = metadata.getJSONObject("entries");
            if (entries != null) {
                for (String entry : entries.keySet()) {
                    DynamicObjectType itemType = new EntryType(entry);
                    addFields(itemType, entries.getJSONObject(entry), names);
                    EntryProp entryProp = new EntryProp(entry, itemType);
                    if (names.containsKey(entry)) {
                        entryProp.setDisplayName(new LocaleString(names.getString(entry)));
                    }
                    type.addProperty(entryProp);
                }
            }
            type.getAllEntities().values().stream().filter(entity -> names.containsKey(entity.getName()))
                    .forEach(entity -> entity.setDisplayName(new LocaleString(names.getString(entity.getName()))));
            return type;
        });
    }

    /** The entity's operations, each as its "key" and "name". */
    public static List<Map<String, Object>> getDataEntityOperations(String entityName) {
        List<Map<String, Object>> operations = new ArrayList<>();
        JSONObject declared = Metadata.of(entityName).getJSONObject("operations");
        if (declared != null) {
            declared.forEach((key, name) -> operations.add(new LinkedHashMap<>(Map.of("key", key, "name", name))));
        }
        return operations;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields, JSONObject names) {
        if (fields == null) {
            return;
        }
        for (String field : fields.keySet()) {
            if (fields.get(field) instanceof JSONObject) {
                DynamicObjectType itemType = new EntryType(field);
                addFields(itemType, fields.getJSONObject(field), names);
                type.addProperty(new EntryProp(field, itemType));
                continue;
            }
            String kind = fields.getString(field);
            if (kind.startsWith("mulbasedata:")) {
                DynamicObjectType itemType = new DynamicObjectType(field);
                itemType.addProperty(new DynamicProperty("fbasedataid", Object.class, kind.substring("mulbasedata:".length())));
                type.addProperty(new MulBasedataProp(field, itemType));
                continue;
            }
            String ref = kind.contains(":") ? kind.substring(kind.indexOf(':') + 1) : null;
            Class<?> valueType = ref != null ? Object.class : switch (kind) {
                case "boolean" -> Boolean.class;
                case "integer" -> Integer.class;
                case "long" -> Long.class;
                case "decimal" -> BigDecimal.class;
                case "date" -> Date.class;
                default -> String.class;
            };
            DynamicProperty property = kind.startsWith("mainorg:") ? new MainOrgProp(field, ref)
                    : "picture".equals(kind) ? new PictureProp(field) : "boolean".equals(kind) ? new BooleanProp(field)
                    : "combo".equals(kind) ? new ComboProp(field) : "attachment".equals(kind) ? new AttachmentProp(field)
                    : ref != null ? new BasedataProp(field, ref) : "text".equals(kind) ? new TextProp(field) : new DynamicProperty(field, valueType, ref);
            if (names.containsKey(field)) {
                property.setDisplayName(new LocaleString(names.getString(field)));
            }
            type.addProperty(property);
        }
    }
}
