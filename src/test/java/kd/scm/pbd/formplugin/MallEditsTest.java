/*
 * Exercises mall edit plug-ins: F7 lookups that hide rows by what the form already holds, by
 * permission or by an app parameter; goods-class saves that rewrite the long numbers of goods; ES
 * aggregation dialogs; and the API config save, connection test and test message. Each template is
 * filled with formatted or edited with replace before run. Records are read by step index, where
 * step 0 is the form load and step n is the n-th action.
 */
package kd.scm.pbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.ScriptTest;

/** The mall edit forms: commodity markets and materials, goods categories, ES aggregations, API configuration. */
class MallEditsTest extends ScriptTest {

    /**
     * Row 0 takes market 1 before row 1 opens its lookup. The user is permitted on org 10 only.
     * The pbd app parameter sets price_model to B, and the script overrides it to A before
     * copying.
     */
    private static final String MARKET = """
            {"form": "pbd_commoditymarket", "plugins": ["kd.scm.pbd.formplugin.edit.PbdCommodityMarketEdit"], "kind": "bill", "status": "ADDNEW",
             "store": {"pbd_market": [{"id": 1, "number": "M1"}, {"id": 2, "number": "M2"}, {"id": 3, "number": "M3"}],
                       "bos_org": [{"id": 10}, {"id": 11}],
                       "perm_userpermission": [{"id": 1, "user": 1, "entity": "pbd_commoditymarket", "org": 10}],
                       "bos_appcustomparam": [{"id": 1, "app": "pbd", "key": "price_model", "value": "B"}]},
             "data": {"marketentry": [{"market": null}, {"market": null}]},
             "actions": [{"set": "market", "value": 1, "row": 0}, {"f7": "market", "row": 1}, {"f7": "createorg"},
                         {"set": "price_model", "value": "A"}, {"operate": "copy"}]}""";

    @Test
    void commodityMarketHidesUsedMarketsAndOrgsWithoutPermission() {
        JSONObject result = run(MARKET);
        // Step 2 is row 1's market lookup, which omits market 1 already used in row 0. Step 3 is
        // the org lookup, which shows only the permitted org 10.
        assertEquals(List.of(2L, 3L), record(result, 2, "f7").getJSONArray("rows"));
        assertEquals(List.of(10L), record(result, 3, "f7").getJSONArray("rows"));
    }

    @Test
    void commodityMarketNewAndCopyTakeThePriceModel() {
        // Although step 4 set A, after the copy the price model is B again from the app parameter,
        // and the copy carries no id.
        JSONObject result = run(MARKET);
        assertEquals("B", result.getJSONObject("data").getString("price_model"));
        assertNull(result.getJSONObject("data").get("id"));
    }

    @Test
    void commodityMaterialFiltersCategoriesValuesAndMaterials() {
        // The actions in order: set row 0's category, look up category on row 1, values on row 0,
        // values on row 1, and material on row 0.
        JSONObject result = run("""
                {"form": "pbd_commoditymaterial", "plugins": ["kd.scm.pbd.formplugin.edit.PbdCommodityMaterialEdit"], "kind": "bill", "status": "ADDNEW",
                 "store": {"pbd_commoditycategory": [{"id": 1, "number": "C1"}, {"id": 2, "number": "C2"}],
                           "pbd_categoryvalue": [{"id": 5, "group": {"id": 1, "number": "C1"}}, {"id": 6, "group": {"id": 2, "number": "C2"}}],
                           "bd_material": [{"id": 7, "group": {"id": 9, "standard": 30}}, {"id": 8, "group": {"id": 9, "standard": 31}}],
                           "bos_appcustomparam": [{"id": 1, "app": "pbd", "key": "groupstandard", "value": "31"}]},
                 "data": {"material_mapping": [{"category": null}, {"category": null}]},
                 "actions": [{"set": "category", "value": 1, "row": 0}, {"f7": "category", "row": 1}, {"f7": "category_value", "row": 0},
                             {"f7": "category_value", "row": 1}, {"f7": "material", "row": 0}]}""");
        // Row 1 is offered only category 2 because row 0 already holds 1. Row 0's value lookup is
        // limited to category C1's value 5.
        assertEquals(List.of(2L), record(result, 2, "f7").getJSONArray("rows"));
        assertEquals(List.of(5L), record(result, 3, "f7").getJSONArray("rows"));
        // Row 1 has no category, so its value lookup is refused with a notification instead of
        // opening.
        assertEquals("请先选中匹配项。", record(result, 4, "notification").getString("text"));
        assertNull(record(result, 4, "f7"));
        // Only material 8, whose group standard is 31 like the groupstandard parameter, is
        // offered.
        assertEquals(List.of(8L), record(result, 5, "f7").getJSONArray("rows"));
    }

    /**
     * Classes form the tree 1 → 2 → 3 and 1 → 4. Goods 8 sits under 3 and goods 9 under 4, with
     * matching catlongnumbers. pkId 2 is the class being edited.
     */
    private static final String GOODS_CLASS = """
            {"form": "pbd_goodsclass", "plugins": ["kd.scm.pbd.formplugin.edit.GoodsClassEdit"], "kind": "base", "status": "%s", "pkId": 2,
             "store": {"pbd_goodsclass": [{"id": 1, "source": "1", "level": 1, "longnumber": "01", "isonhomepage": true},
                                          {"id": 2, "source": "1", "level": 2, "parent": 1, "longnumber": "01.02"},
                                          {"id": 3, "source": "1", "level": 3, "parent": 2, "longnumber": "01.02.01"},
                                          {"id": 4, "source": "1", "level": 2, "parent": 1, "longnumber": "01.04"}],
                       "pbd_goods": [{"id": 8, "category": 3, "catlongnumber": "01.02.01"}, {"id": 9, "category": 4, "catlongnumber": "01.04"}]},
             "actions": %s}""";

    @Test
    void goodsClassSaveRewritesTheGoodsLongNumbers() {
        // Editing class 2, the parent lookup at step 1 offers class 1 only. Changing 01.02 to
        // 01.07 rewrites goods 8 from 01.02.01 to 01.07.01 and leaves goods 9 under 01.04 unsaved.
        // Step 3 saves and closes.
        JSONObject result = run(GOODS_CLASS.formatted("EDIT", """
                [{"f7": "parent"}, {"set": "longnumber", "value": "01.07"}, {"itemClick": "toolbarap", "item": "barsave", "operationKey": "save"}]"""));
        assertEquals(List.of(1L), record(result, 1, "f7").getJSONArray("rows"));
        assertEquals("01.07.01", result.getJSONObject("store").getJSONObject("saved").getJSONArray("pbd_goods").getJSONObject(0).getString("catlongnumber"));
        assertEquals(1, result.getJSONObject("store").getJSONObject("saved").getJSONArray("pbd_goods").size());
        assertNotNull(record(result, 3, "close"));
        // Editing top class 1 to 05 swaps the 01 prefix on both goods, giving 05.02.01 and 05.04.
        JSONObject top = run(GOODS_CLASS.formatted("EDIT", """
                [{"set": "longnumber", "value": "05"}, {"itemClick": "toolbarap", "item": "barsave", "operationKey": "save"}]""").replace("\"pkId\": 2", "\"pkId\": 1"));
        assertEquals(List.of("05.02.01", "05.04"), top.getJSONObject("store").getJSONObject("saved").getJSONArray("pbd_goods").stream()
                .map(row -> ((JSONObject) row).getString("catlongnumber")).toList());
    }

    @Test
    void goodsClassShowsOnTheHomePageWhileFewerThanEight() {
        // Only class 1 is on the home page, so a new class defaults to showing there.
        JSONObject result = run(GOODS_CLASS.formatted("ADDNEW", "[]"));
        assertTrue(result.getJSONObject("data").getBooleanValue("isonhomepage"));
        // repeat joins eight rows for ids 11–18, each ending in a comma, so they slot in ahead of
        // the existing first row and give nine home-page classes.
        String eight = "{\"pbd_goodsclass\": [" + "{\"id\": %d, \"source\": \"1\", \"isonhomepage\": true},".repeat(8).formatted(11, 12, 13, 14, 15, 16, 17, 18);
        JSONObject full = run(GOODS_CLASS.formatted("ADDNEW", "[]").replaceFirst("\\{\"pbd_goodsclass\": \\[", eight));
        // At nine home-page classes the new class defaults to false and the field is disabled.
        assertEquals(false, full.getJSONObject("data").getBoolean("isonhomepage"));
        assertEquals(List.of("isonhomepage"), record(full, 0, "enable").getJSONArray("keys"));
        String top = GOODS_CLASS.formatted("EDIT", "[]").replace("\"pkId\": 2", "\"pkId\": 1");
        // Class 1 already on the home page keeps true despite the extra rows, and once its stored
        // flag is false the edit shows false.
        assertEquals(true, run(top.replaceFirst("\\{\"pbd_goodsclass\": \\[", eight)).getJSONObject("data").getBoolean("isonhomepage"));
        assertEquals(false, run(top.replace("\"isonhomepage\": true}", "\"isonhomepage\": false}")).getJSONObject("data").getBoolean("isonhomepage"));
    }

    /**
     * Index entity 3 has config 4 and fields 31 and 33. Field 32 belongs to entity 5.
     */
    private static final String AGGREGATION = """
            {"form": "pbd_esaggregation", "plugins": ["kd.scm.pbd.formplugin.edit.PbdEsAggregationEdit"], "kind": "base", "status": "ADDNEW",
             "store": {"pbd_esindexentity": [{"id": 3}, {"id": 5}], "pbd_esconfig": [{"id": 4, "indexentity": {"id": 3}}], "pbd_esaggtype": [{"id": 6, "number": "range"}],
                       "pbd_esindexfield": [{"id": 31, "indexentity": {"id": 3}}, {"id": 32, "indexentity": {"id": 5}}, {"id": 33, "indexentity": {"id": 3}}]},
             "actions": %s}""";

    @Test
    void esAggregationNeedsTheIndexEntityForFieldsAndFilters() {
        // Steps 1 and 2 ask for fields and filters before an index entity is set and both error.
        // After entity 3 is set at step 3, step 4 opens the check form once with entity 3's config
        // 4. Step 5 stores the returned filters as a JSON string. Steps 6 and 7 offer only entity
        // 3's fields.
        JSONObject result = run(AGGREGATION.formatted("""
                [{"f7": "field"}, {"click": "filters"}, {"set": "indexentity", "value": 3}, {"click": "filters"},
                 {"closed": "cc_filters", "returnData": {"must": 1}}, {"f7": "field"}, {"f7": "subaggs"}]"""));
        assertEquals("请先填写索引实体。", record(result, 1, "error").getString("text"));
        assertEquals("请先填写索引实体。", record(result, 2, "error").getString("text"));
        JSONObject shown = record(result, 4, "showForm");
        assertEquals(1, records(result, 4, "showForm").size());
        assertEquals("pbd_escheck", shown.getString("formId"));
        assertEquals(4, shown.getJSONObject("params").getIntValue("esConfigId"));
        assertEquals("{\"must\":1}", result.getJSONObject("data").getString("filters"));
        assertEquals(List.of(31L, 33L), record(result, 6, "f7").getJSONArray("rows"));
        assertEquals(List.of(31L, 33L), record(result, 7, "f7").getJSONArray("rows"));
    }

    @Test
    void esAggregationRangeParamsAndImportedOutputStructure() {
        // Clicking params at step 1 opens nothing because no aggregation type is set yet. Once the
        // range type and params p are set, step 4 passes p to the opened form, and step 5 stores
        // the returned params as JSON. The imported sample is flattened depth first: objects give
        // STRUCT, 1 gives string, true gives boolean and 1.5 gives decimal. Array c becomes an
        // array STRUCT built from its first element only, so x is not listed.
        JSONObject result = run(AGGREGATION.formatted("""
                [{"click": "params"}, {"set": "esaggtype", "value": 6}, {"set": "params", "value": "p"}, {"click": "params"},
                 {"closed": "cc_params", "returnData": {"from": 1}}, {"itemClick": "advcontoolbar", "item": "importstruts", "operationKey": "importstruts"},
                 {"closed": "importstruts", "returnData": "{\\"a\\": {\\"b\\": 1, \\"c\\": [{\\"d\\": true}, {\\"x\\": 1}]}, \\"e\\": 1.5}"}]"""));
        assertNull(record(result, 1, "showForm"));
        assertEquals("p", record(result, 4, "showForm").getJSONObject("params").getString("params"));
        assertEquals("pbd_import_struct", record(result, 6, "showForm").getString("formId"));
        List<JSONObject> rows = result.getJSONObject("data").getJSONArray("outputentry").toJavaList(JSONObject.class);
        assertEquals(List.of("a", "b", "c", "d", "e"), rows.stream().map(row -> row.getString("fieldkey")).toList());
        assertEquals(List.of("STRUCT", "string", "STRUCT", "boolean", "decimal"), rows.stream().map(row -> row.getString("fieldtype")).toList());
        assertTrue(rows.get(2).getBooleanValue("isarray"));
        assertEquals("{\"from\":1}", result.getJSONObject("data").getString("params"));
    }

    private static final String API_CONFIG = """
            {"form": "pur_apiconfig", "plugins": ["kd.scm.pbd.formplugin.PurApiConfigPlugin"], "kind": "bill", "status": "ADDNEW",
             "store": {"eip_client": [{"id": 1, "client_id": "c1", "client_secret": "s1"}], "pbd_yzjmsgconfig": [{"id": 1, "enable": true}]},
             "data": {"ip": "ftp://host", "client_id": "c1", "client_secret": "%s"},
             "actions": [{"operate": "save"}, {"set": "ip", "value": "http://localhost:8080"}, {"operate": "save"},
                         {"itemClick": "tbmain", "item": "bar_connect", "operationKey": ""}, {"itemClick": "tbmain", "item": "bar_testmessage", "operationKey": ""}]}""";

    @Test
    void apiConfigSaveChecksTheIpAndStampsTheModifier() {
        // The ftp ip cancels the first save. The second save stamps the running user's id 1 as
        // modifier, with a modify time.
        JSONObject result = run(API_CONFIG.formatted("s1"));
        assertEquals("ip地址为空或格式不对，请以http://或https://开头。", record(result, 1, "notification").getString("text"));
        assertTrue(record(result, 1, "operation").getBooleanValue("cancelled"));
        JSONObject saved = result.getJSONObject("store").getJSONObject("saved").getJSONArray("pur_apiconfig").getJSONObject(0);
        assertEquals("1", saved.getString("modifier"));
        assertNotNull(saved.getString("modifytime"));
    }

    @Test
    void apiConfigTestsTheConnectionAndSendsATestMessage() {
        // With s1 the connection test at step 4 succeeds. With a wrong secret it fails and quotes
        // the client's error, yet step 5 still prints the test message to recipient list [1].
        assertEquals("测试连接成功。", record(run(API_CONFIG.formatted("s1")), 4, "notification").getString("text"));
        JSONObject failed = run(API_CONFIG.formatted("wrong"));
        assertEquals("测试连接失败,失败原因：client_id or client_secret is wrong。", record(failed, 4, "notification").getString("text"));
        assertEquals("yzj message from YOUR_PUB_ACCT_CODE to [1]: 打开订单消息测试！",
                failed.getJSONArray("steps").getJSONObject(5).getJSONArray("printed").getString(0));
    }
}
