/* Replacement for the maker's API configuration utility: the old message configuration is an enabled "pbd_yzjmsgconfig" record of the store. */
package kd.scm.common.util;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ApiConfigUtil {

    public static boolean hasOldMsgConfig() {
        return !Store.query("pbd_yzjmsgconfig", new QFilter("enable", "=", true)).isEmpty();
    }
}
