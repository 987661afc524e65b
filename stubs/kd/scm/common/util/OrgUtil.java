/* Replacement for the maker's organization utility: the orgs where the current user holds a permission on the entity ("perm_userpermission" records with an org). */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;

public class OrgUtil {

    public static List<Long> getAllPurViewPermissionOrgs(String entityName) {
        List<Long> orgs = new ArrayList<>();
        Store.query("perm_userpermission", new QFilter("user", "=", UserServiceHelper.getCurrentUserId()),
                new QFilter("entity", "=", entityName), new QFilter("org", "is not null")).forEach(row -> orgs.add(row.getLong("org")));
        return orgs;
    }
}
