/*
 * Stand-in for the host platform's call of another cloud's service. Only the integration service
 * (isc) is here, as a plain stand-in of a server that can't be had: it prints each call and answers
 * from the store. It reaches this machine only: testConnection(number) succeeds when the data
 * source of that number (isc_data_source) has a database link whose server_ip is 127.0.0.1 or
 * localhost; importSchema(name, json)
 * keeps an integration object (isc_metadata_schema) given as JSON with a number. Of the init guide
 * (imic), the item service's stepsEnable and stepsDisEnable set "itemenabled" of every item of the
 * given steps (the "itemgroup" rows of imic_initialscheme).
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        System.out.println("invokeBizService " + cloudId + "." + appId + "." + serviceName + "." + methodName + " " + Arrays.toString(params));
        Map<String, Object> answer = new LinkedHashMap<>();
        switch (serviceName + "." + methodName) {
            case "ISCDataCopyService.testConnection" -> {
                List<DynamicObject> sources = Store.query("isc_data_source", new QFilter("number", "=", params[0]));
                DynamicObject link = sources.isEmpty() ? null : sources.get(0).getDynamicObject("dblink");
                boolean reached = link != null && List.of("127.0.0.1", "localhost").contains(link.getString("server_ip"));
                answer.put("success", reached);
                answer.put("message", reached ? "" : "Cannot reach the server of data source " + params[0] + ".");
            }
            case "ISCDataCopyService.importSchema" -> {
                JSONObject schema = JSON.parseObject((String) params[1]);
                boolean valid = schema.getString("number") != null;
                if (valid) {
                    Store.save(Store.fromJson(EntityMetadataCache.getDataEntityType("isc_metadata_schema"), schema));
                }
                answer.put("success", valid);
                answer.put("message", valid ? "" : params[0] + " names no number.");
            }
            case "itemsEnable.stepsEnable", "itemsEnable.stepsDisEnable" -> {
                List<?> stepIds = (List<?>) params[0];
                for (DynamicObject scheme : Store.query("imic_initialscheme")) {
                    List<DynamicObject> steps = scheme.getDynamicObjectCollection("itemgroup").stream()
                            .filter(step -> stepIds.stream().anyMatch(id -> String.valueOf(id).equals(String.valueOf(step.getPkValue())))).toList();
                    steps.forEach(step -> step.getDynamicObjectCollection("imic_initentry_items")
                            .forEach(item -> item.set("itemenabled", "stepsEnable".equals(methodName))));
                    if (!steps.isEmpty()) {
                        Store.save(scheme);
                    }
                }
            }
            default -> throw new UnsupportedOperationException("no stand-in for " + serviceName + "." + methodName);
        }
        return answer;
    }
}
