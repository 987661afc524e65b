/*
 * Stand-in for the host platform's permission service: a user holds a permission item on an entity
 * of an app when the store has a "perm_userpermission" record (user, app, entity, permitem) for it.
 */
package kd.bos.servicehelper.permission;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class PermissionServiceHelper {

    public static boolean checkPermission(Long userId, String appId, String entityNum, String permItemId) {
        return !Store.query("perm_userpermission", new QFilter("user", "=", userId), new QFilter("app", "=", appId),
                new QFilter("entity", "=", entityNum), new QFilter("permitem", "=", permItemId)).isEmpty();
    }
}
