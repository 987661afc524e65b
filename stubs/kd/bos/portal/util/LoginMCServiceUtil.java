/*
 * Stand-in for the host platform's tenant management centre (a server that can't be had): its data
 * by key are the store's "mc_data" records (key, value); null when none.
 */
package kd.bos.portal.util;

import kd.bos.host.Store;

public class LoginMCServiceUtil {

    public static String getMcData(String key) {
        return Store.query("mc_data").stream().filter(row -> key.equals(row.getString("key")))
                .map(row -> row.getString("value")).findFirst().orElse(null);
    }
}
