/*
 * Replacement for the maker's shared parameter helper: an application's parameter is the "value"
 * of the store's "bos_appparameter" record with that "app" and "key" (null when none).
 */
package kd.scm.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ParamUtil {

    public static Object getParamObj(String appId, String key) {
        List<DynamicObject> found = Store.query("bos_appparameter", new QFilter("app", "=", appId).and("key", "=", key));
        return found.isEmpty() ? null : found.get(0).get("value");
    }
}
