/*
 * Builds display names for entity operations and turns an entity's operations into combo items
 * keyed by operation key.
 */
package kd.scm.pbd.formplugin.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.field.ComboItem;

/**
 * 元数据工具：操作名称与实体的操作下拉项
 */
public class MetadataUtils {

    /**
     * 名称：已有名称不变；否则取名称（为空取编码），showNumber时附编码，如"保存(save)"
     */
    public static LocaleString getName(LocaleString localeString, String number, Object name, boolean showNumber) {
        // A given name wins and showNumber is ignored.
        if (localeString != null) {
            return localeString;
        }
        // A null or empty name falls back to the bare number, even with showNumber.
        if (name == null || name.toString().isEmpty()) {
            return new LocaleString(number);
        }
        // Example: name "保存", number "save" and showNumber give "保存(save)".
        return new LocaleString(showNumber ? name + "(" + number + ")" : name.toString());
    }

    /**
     * 实体的操作下拉项：值为操作标识，名称见getName
     */
    public static List<ComboItem> getOpreateComboItemList(String entityName, Boolean showNumber) {
        List<ComboItem> items = new ArrayList<>(8);
        for (Map<String, Object> operation : EntityMetadataCache.getDataEntityOperations(entityName)) {
            String key = (String) operation.get("key");
            // A null showNumber counts as false.
            items.add(new ComboItem(getName(null, key, operation.get("name"), Boolean.TRUE.equals(showNumber)), key));
        }
        return items;
    }
}
