/*
 * Replacement for the maker's e-commerce API utility. The platforms are servers that can't be had:
 * a platform's goods class standard is the store's "mdr_goodsclassstandard" record of that
 * platform, and a package of the XY platform is an "ec_package" record (deliveryItems: skuId, num).
 */
package kd.scm.common.helper.apiconnector.api.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

public class EcApiUtil {

    public static String getMalName(String source) {
        EcPlatformEnum platform = EcPlatformEnum.fromVal(source);
        return platform == null ? source : platform.getName();
    }

    public static String getStandard(String source) {
        for (DynamicObject standard : Store.query("mdr_goodsclassstandard", new QFilter("platform", "=", source))) {
            return standard.getString("id");
        }
        return null;
    }

    public static Map<String, Object> getXyOrderPackage(String packageId) {
        DynamicObject found = Store.get("ec_package", packageId);
        Map<String, Object> result = new HashMap<>();
        result.put("success", found != null);
        if (found != null) {
            Map<String, Object> detail = new HashMap<>();
            detail.put("deliveryItems", Store.toJson(found.get("deliveryItems")));
            result.put("result", detail);
        }
        return result;
    }
}
