/*
 * Builds the JSON scripts that the cost-model tests hand to the inherited ScriptTest run: a form
 * id, its plug-ins, a store of entities, form params and a list of actions. The store of every
 * script holds the one cost model MODEL with its cost items, one country and two suppliers. A
 * caller chooses only the sheet saved on the model and any extra entities appended after it.
 */
package kd.scm.pbd.formplugin.costmodel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.ScriptTest;

/** The cost model the cost model tests share: material (steel, copper, their subtotal), labour and the total. */
abstract class CostModelScripts extends ScriptTest {

    /**
     * Id of the cost model in STORE; tests pass it as billid or costmodelid.
     */
    static final long MODEL = 2000000000011L;

    /**
     * The item tree is two rows deep: mat (101) groups steel, copper and sub, while labor and
     * total sit at the root. The first %s is the saved sheet; the second is appended after the
     * model array, so it must start with a comma when it is not empty. The test values give steel
     * 10, copper 5 and labour 3, so sub is 15 and total is 18.
     */
    static final String STORE = """
            {"pbd_costitem": [{"id": 1, "name": "材料费"}, {"id": 2, "name": "钢材", "itemtype": "2"}, {"id": 3, "name": "铜材", "itemtype": "2"},
                              {"id": 4, "name": "人工费", "itemtype": "2"}, {"id": 5, "name": "小计", "itemtype": "9"},
                              {"id": 6, "name": "合计", "itemtype": "11"}, {"id": 7, "name": "产地", "itemtype": "6", "bizobject": "bd_country"}],
             "bd_country": [{"id": 86, "number": "CN", "name": "中国"}],
             "bd_supplier": [{"id": 501, "name": "甲供应商"}, {"id": 502, "name": "乙供应商"}],
             "pbd_costmodel": [{"id": 2000000000011, "number": "1554", "name": "电机成本", "version": "001", "status": "C",
               "maxdepth": 2, "leafcount": 5, "spreadjson_tag": "%s",
               "treeentryentity": [
                 {"id": 101, "pid": 0, "key": "mat", "isleaf": false, "costitem": 1},
                 {"id": 102, "pid": 101, "key": "steel", "isleaf": true, "itemtype": "2", "costitem": 2, "ispricecomparable": true, "testvalue": "10"},
                 {"id": 103, "pid": 101, "key": "copper", "isleaf": true, "itemtype": "2", "costitem": 3, "ispricecomparable": true, "testvalue": "5"},
                 {"id": 104, "pid": 101, "key": "sub", "isleaf": true, "itemtype": "9", "costitem": 5, "ispricecomparable": true,
                  "calformula_tag": "{\\"expression\\":\\"steel+copper\\"}"},
                 {"id": 105, "pid": 0, "key": "labor", "isleaf": true, "itemtype": "2", "costitem": 4, "testvalue": "3"},
                 {"id": 106, "pid": 0, "key": "total", "isleaf": true, "itemtype": "11", "costitem": 6, "ispricecomparable": true,
                  "calformula_tag": "{\\"expression\\":\\"sub+labor\\"}"}]}] %s}""";

    /** A script of the form with the plug-ins, the shared store (with more entities), params and actions. */
    static JSONObject script(String form, String plugin, String more, String params, String actions) {
        // No saved sheet, so the model's spreadjson_tag is left empty.
        return script(form, plugin, "", more, params, actions);
    }

    static JSONObject script(String form, String plugin, String spreadJson, String more, String params, String actions) {
        JSONObject script = new JSONObject();
        script.put("form", form);
        // A single class name is wrapped as a one-element array; text starting with [ is already
        // parsed as an array.
        script.put("plugins", JSON.parseArray(plugin.startsWith("[") ? plugin : "[\"" + plugin + "\"]"));
        // Quotes in the sheet are escaped because the sheet lands inside the JSON string value
        // spreadjson_tag.
        script.put("store", JSON.parseObject(String.format(STORE, spreadJson.replace("\"", "\\\""), more)));
        script.put("params", JSON.parseObject(params));
        script.put("actions", JSON.parseArray(actions));
        return script;
    }

    static JSONObject run(JSONObject script) {
        return run(script.toJSONString());
    }
}
