/*
 * Replacement for the maker's JD HTTPS client. JD's server can't be had, and no run calls the address
 * the code names: the call is answered here by the API of the URL's path, from the store. The token
 * must be a "jd_account" record's; categories are the "ec_category" records of platform "2" (catId,
 * parentId, name, catClass, state), paged by pageNo and pageSize.
 */
package kd.scm.common.jd.util;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

public class JDHttpsUtil {

    public static String httpsJDPost(String url, String data) {
        Map<String, String> params = new HashMap<>();
        for (String pair : data.split("&")) {
            String[] parts = pair.split("=", 2);
            params.put(parts[0], parts.length > 1 ? parts[1] : "");
        }
        JSONObject answer = new JSONObject();
        if (Store.query("jd_account", new QFilter("token", "=", params.get("token"))).isEmpty()) {
            answer.put("success", false);
            answer.put("resultMessage", "token invalid");
        } else if ("/api/product/getCategorys".equals(URI.create(url.trim()).getPath())) {
            int pageNo = Integer.parseInt(params.get("pageNo"));
            int pageSize = Integer.parseInt(params.get("pageSize"));
            List<DynamicObject> found = Store.query("ec_category", new QFilter("platform", "=", EcPlatformEnum.ECPLATFORM_JD.getVal()),
                    new QFilter("catClass", "=", Integer.parseInt(params.get("catClass"))));
            JSONArray categorys = new JSONArray();
            found.stream().skip((long) (pageNo - 1) * pageSize).limit(pageSize).forEach(category -> {
                JSONObject item = new JSONObject();
                for (String name : new String[]{"catId", "parentId", "name", "catClass", "state"}) {
                    item.put(name, category.get(name));
                }
                categorys.add(item);
            });
            JSONObject result = new JSONObject();
            result.put("totalRows", found.size());
            result.put("pageNo", pageNo);
            result.put("pageSize", pageSize);
            result.put("categorys", categorys);
            answer.put("success", true);
            answer.put("result", result);
        } else {
            answer.put("success", false);
            answer.put("resultMessage", "no API " + url);
        }
        return answer.toString();
    }
}
