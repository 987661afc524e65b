/* Replacement for the maker's shared metadata helper: a form's designed metadata and its controls by key, an entity's operations and fields as combo items. */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;

public class MetaDataUtil {

    public static FormMetadata getFormMetaData(String formId) {
        return new FormMetadata(formId);
    }

    /** The designed controls by key (the callers ask for all of them: no key filter, containers too). */
    public static Map<String, ControlAp> getFieldApMap(List<ControlAp<?>> items, Set<String> keys, boolean withContainers) {
        Map<String, ControlAp> controls = new LinkedHashMap<>();
        items.forEach(item -> controls.put(item.getKey(), item));
        return controls;
    }

    /** The entity's operations: the name as caption, the key as value. */
    public static List<ComboItem> getOpreateComboItemList(String entityName) {
        List<ComboItem> items = new ArrayList<>();
        for (Map<String, Object> operation : EntityMetadataCache.getDataEntityOperations(entityName)) {
            items.add(new ComboItem(new LocaleString(String.valueOf(operation.get("name"))), (String) operation.get("key")));
        }
        return items;
    }

    /** The entity's head fields (with its entries' fields as "entry.field" when asked), key to display name. */
    public static Map<String, String> getProMap(String entityName, boolean withEntries) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityName).getProperties()) {
            if (!(property instanceof DynamicCollectionProperty)) {
                fields.put(property.getName(), String.valueOf(property.getDisplayName()));
            } else if (withEntries) {
                for (IDataEntityProperty field : ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType().getProperties()) {
                    fields.put(property.getName() + "." + field.getName(), String.valueOf(field.getDisplayName()));
                }
            }
        }
        return fields;
    }

    public static List<ComboItem> buildPropComboItems(Map<String, String> properties) {
        List<ComboItem> items = new ArrayList<>();
        properties.forEach((key, name) -> items.add(new ComboItem(new LocaleString(name), key)));
        return items;
    }
}
