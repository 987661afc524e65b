/* Replacement for the maker's JD access token utility: a tenant's token is its store "jd_account" record's. */
package kd.scm.common.jd.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class JDAccessTokenUtil {

    public static String getAccessTokenByKD(String tenantId) {
        List<DynamicObject> accounts = Store.query("jd_account", new QFilter("tenant", "=", tenantId));
        if (accounts.isEmpty()) {
            throw new KDBizException("no JD account of tenant " + tenantId);
        }
        return accounts.get(0).getString("token");
    }
}
