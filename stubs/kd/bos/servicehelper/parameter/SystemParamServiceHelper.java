/*
 * Stand-in for the host platform's system parameter service: an application's custom parameters are
 * the store's "bos_appcustomparam" records (app, key, value).
 */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class SystemParamServiceHelper {

    public static Map<String, String> loadAppCustomParameterFromCache(AppCustomParam param) {
        Map<String, String> values = new HashMap<>();
        for (DynamicObject row : Store.query("bos_appcustomparam", new QFilter("app", "=", param.getAppId()),
                new QFilter("key", "in", param.getSearchKeySet()))) {
            values.put(row.getString("key"), row.getString("value"));
        }
        return values;
    }
}
