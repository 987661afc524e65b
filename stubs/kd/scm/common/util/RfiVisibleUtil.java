/*
 * Replacement for the maker's shared helper that reads which supplier content sections show: each
 * content row names a section by its number and its page number, both mapped to the row's flag.
 */
package kd.scm.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RfiVisibleUtil {

    /** The default sections: every content record, shown when it is public. */
    public static Map<String, Boolean> queryRfiDefaultContent(String entity, String selects, String numberKey, String flagKey, String pageKey) {
        return toMap(QueryServiceHelper.query(entity, selects, new QFilter[0]), numberKey, flagKey, pageKey);
    }

    /** The sections of a registration scheme: its content rows, shown when required. */
    public static Map<String, Boolean> queryRfiContentByRfiId(String entity, String selects, String rfiId, String numberKey, String flagKey,
            String pageKey) {
        return toMap(QueryServiceHelper.query(entity, selects, new QFilter[]{new QFilter("id", "=", Long.parseLong(rfiId))}),
                numberKey, flagKey, pageKey);
    }

    /** The sections whose content is not enabled: all hidden. */
    public static Map<String, Boolean> queryRfiContentUnenable() {
        Map<String, Boolean> hidden = new LinkedHashMap<>();
        toMap(QueryServiceHelper.query("pbd_rficontent", "number,pagenumber", new QFilter[]{new QFilter("enable", "=", false)}),
                "number", "enable", "pagenumber").keySet().forEach(key -> hidden.put(key, false));
        return hidden;
    }

    private static Map<String, Boolean> toMap(Iterable<DynamicObject> rows, String numberKey, String flagKey, String pageKey) {
        Map<String, Boolean> visibles = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            boolean flag = row.getBoolean(flagKey);
            for (String key : new String[]{row.getString(numberKey), row.getString(pageKey)}) {
                if (StringUtils.isNotBlank(key)) {
                    visibles.put(key, flag);
                }
            }
        }
        return visibles;
    }
}
