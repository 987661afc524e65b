/*
 * Stand-in for the host platform's application metadata: an app's info by its number, whose id here
 * is that number; by number, the store's "bos_devportal_bizapp" record of that number gives its
 * icon ("image") and description (null when there is none).
 */
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class AppMetadataCache {

    public static AppInfo getAppInfoByNumber(String appNumber) {
        List<DynamicObject> apps = Store.query("bos_devportal_bizapp", new QFilter("number", "=", appNumber));
        return apps.isEmpty() ? null
                : new AppInfo(appNumber, apps.get(0).getString("image"), new LocaleString(apps.get(0).getString("description")));
    }

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }
}
