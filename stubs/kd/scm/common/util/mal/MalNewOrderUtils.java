/*
 * Replacement for the maker's mall order utility: each platform's orders are the records of its own
 * entity, "mal_order_" and the platform's value; a parent order's platform id is its porderid
 * (jdorderid for JD and JD pro).
 */
package kd.scm.common.util.mal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

public class MalNewOrderUtils {

    public static String getPlatformId(String platform) {
        return "mal_order_" + platform;
    }

    public static String getOrderId(String platform, String orderPk) {
        DynamicObject order = Store.get(getPlatformId(platform), orderPk);
        if (order == null) {
            return orderPk;
        }
        boolean jd = EcPlatformEnum.ECPLATFORM_JD.getVal().equals(platform) || EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(platform);
        return order.getString(jd ? "jdorderid" : "porderid");
    }
}
