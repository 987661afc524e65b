/*
 * Replacement for the maker's e-commerce group API utility. The platforms are servers that can't be
 * had: an order's track is the store's "ec_ordertrack" record (platform, orderid, porderid,
 * logisticnumber, expresscompany, logistics: msgtime, content). An id asks for the orders of that
 * id or parent id, or (XY) the parcel of that number; the sku map adds its orders.
 */
package kd.scm.common.helper.apiconnector.api.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.scm.common.ecapi.entity.OrderLogistics;
import kd.scm.common.ecapi.entity.OrderTrackDTO;

public class EcGroupApiUtil {

    /** The tracks found, by order id (by parcel number when asked by one), under the platform. */
    public static Map<String, Map<String, OrderTrackDTO>> getEcOrderTrack(Map<String, String> skuOrders, String id, String platform) {
        Map<String, OrderTrackDTO> tracks = new LinkedHashMap<>();
        QFilter asked = new QFilter("orderid", "=", id).or("porderid", "=", id).or("logisticnumber", "=", id)
                .or("orderid", "in", new ArrayList<>(skuOrders.values()));
        for (DynamicObject track : Store.query("ec_ordertrack", new QFilter("platform", "=", platform), asked)) {
            List<OrderLogistics> logistics = new ArrayList<>();
            for (DynamicObject step : track.getDynamicObjectCollection("logistics")) {
                logistics.add(new OrderLogistics(step.getString("msgtime"), step.getString("content")));
            }
            String key = id != null && id.equals(track.getString("logisticnumber")) ? id : track.getString("orderid");
            tracks.put(key, new OrderTrackDTO(track.getString("porderid"), track.getString("logisticnumber"),
                    track.getString("expresscompany"), logistics));
        }
        Map<String, Map<String, OrderTrackDTO>> result = new HashMap<>();
        if (!tracks.isEmpty()) {
            result.put(platform, tracks);
        }
        return result;
    }

    /** One category of a platform by its number (catId, parentId, name, catClass, state), or null. */
    public static Map<String, Object> getEcCategory(String number, String platform) {
        for (DynamicObject category : Store.query("ec_category", new QFilter("platform", "=", platform), new QFilter("catId", "=", number))) {
            Map<String, Object> found = new HashMap<>();
            for (String name : new String[]{"catId", "parentId", "name", "catClass", "state"}) {
                found.put(name, category.get(name));
            }
            return found;
        }
        return null;
    }
}
