/*
 * Replacement for the maker's metadata helper: a combo field's items from the form's metadata
 * ("combos": {field: {value: caption}}); an entity's fields (head fields by key, entry fields as
 * "entry.field") with their display names or, kept in the page cache, their property types; combo
 * items of such a map.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Metadata;

public class CommonMetadataUtil {

    public static List<ComboItem> getComboProp(String formId, String field) {
        List<ComboItem> items = new ArrayList<>();
        JSONObject combos = Metadata.of(formId).getJSONObject("combos");
        JSONObject values = combos == null ? null : combos.getJSONObject(field);
        if (values != null) {
            values.forEach((value, caption) -> items.add(new ComboItem(new LocaleString(String.valueOf(caption)), value)));
        }
        return items;
    }

    /** The entity's fields and their display names; with entries, each entry's fields as entry.field. */
    public static Map<String, String> getAllProMap(String entityName, boolean withEntries, boolean withEntryPrefix) {
        return proMap(EntityMetadataCache.getDataEntityType(entityName), withEntries, withEntryPrefix,
                property -> property.getDisplayName().getLocaleValue());
    }

    /** The entity's fields and their property types ("protype"), kept in the page cache under the entity and the kind. */
    @SuppressWarnings("unchecked")
    public static Map<String, String> getProMapFromPageCache(IFormView view, String entityName, String kind, Object unused) {
        String cached = view.getPageCache().get(entityName + "_" + kind);
        if (cached != null) {
            return JSON.parseObject(cached, Map.class);
        }
        Map<String, String> types = proMap(EntityMetadataCache.getDataEntityType(entityName), true, false, CommonMetadataUtil::typeName);
        view.getPageCache().put(entityName + "_" + kind, JSON.toJSONString(types));
        return types;
    }

    private static Map<String, String> proMap(DynamicObjectType type, boolean withEntries, boolean withEntryPrefix,
            Function<IDataEntityProperty, String> value) {
        Map<String, String> map = new LinkedHashMap<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (!(property instanceof DynamicCollectionProperty)) {
                map.put(property.getName(), value.apply(property));
            } else if (withEntries) {
                for (IDataEntityProperty field : ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType().getProperties()) {
                    map.put(withEntryPrefix ? property.getName() + "." + field.getName() : field.getName(), value.apply(field));
                }
            }
        }
        return map;
    }

    private static String typeName(IDataEntityProperty property) {
        Class<?> valueType = ((DynamicProperty) property).getPropertyType();
        return property.getClass() != DynamicProperty.class ? property.getClass().getSimpleName()
                : Number.class.isAssignableFrom(valueType) ? (valueType == Long.class ? "BigIntProp" : valueType == Integer.class ? "IntegerProp" : "DecimalProp")
                : valueType == Date.class ? "DateTimeProp" : valueType == Boolean.class ? "BooleanProp" : "TextProp";
    }

    /** One item per field: the name as caption, the key as value. */
    public static List<ComboItem> buildPropComboItems(Map<String, String> proMap) {
        List<ComboItem> items = new ArrayList<>();
        proMap.forEach((key, name) -> items.add(new ComboItem(new LocaleString(name), key)));
        return items;
    }
}
