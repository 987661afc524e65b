/*
 * Tests drive the mall form plugins through the script host: the JD category list, the standard
 * API list, the category update form and the order logistics form. Two paths are used. `run`
 * executes a whole JSON script, and the test reads the returned data, the store's saved and
 * deleted rows, and the records of each step. `listBehindLicence` instead fills the static `Store`
 * and builds a list view without opening it, so a test can click toolbar items and read the newest
 * record of a type through `last`. Because `Store` is shared static state, each
 * `listBehindLicence` call resets it before loading.
 */
package kd.scm.pbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runner;
import kd.bos.host.ScriptTest;
import kd.bos.host.Store;
import kd.bos.mvc.list.ListView;

/** Mall categories (JD list and update), standard API list and order logistics. */
class MallListsTest extends ScriptTest {

    /**
     * Store fragment without outer braces, so it can be joined to other tables with a comma. One
     * JD account belongs to tenant1 with token T1. The ec_category rows on platform "2" form the
     * chain 11 → 12 → 13 with catClass 0, 1 and 2. Two rows are special: catId 14, whose parent 99
     * is absent, and catId 15, whose state is 0. The refresh test expects neither of these two to
     * be created.
     */
    private static final String CATEGORIES = """
            "jd_account": [{"id": 1, "tenant": "tenant1", "token": "T1"}],
            "ec_category": [{"id": 1, "platform": "2", "catId": 11, "parentId": 0, "name": "办公", "catClass": 0, "state": 1},
                            {"id": 2, "platform": "2", "catId": 12, "parentId": 11, "name": "文具", "catClass": 1, "state": 1},
                            {"id": 3, "platform": "2", "catId": 13, "parentId": 12, "name": "笔", "catClass": 2, "state": 1},
                            {"id": 4, "platform": "2", "catId": 14, "parentId": 99, "name": "孤儿", "catClass": 1, "state": 1},
                            {"id": 5, "platform": "2", "catId": 15, "parentId": 11, "name": "停用", "catClass": 1, "state": 0}]""";

    /** A list view behind its licence check: the store filled, the view not opened. */
    private static ListView listBehindLicence(String form, String plugin, String store) {
        // Form and plugin are spliced in unescaped, so they must not contain quotes or
        // backslashes.
        JSONObject script = JSON.parseObject("{\"form\": \"" + form + "\", \"plugins\": [\"" + plugin + "\"], \"kind\": \"list\"}");
        // The reset comes first so that rows from an earlier test cannot leak in. The fragment is
        // wrapped in braces here, so callers pass bare "table": [...] pairs, and an empty fragment
        // gives an empty store.
        Store.reset();
        Store.load(JSON.parseObject("{" + store + "}"));
        // The cast relies on a "list" script yielding a ListView. Not opening the view lets tests
        // reach toolbar handlers that the run-based tests show being cancelled at open by the
        // licence check.
        return (ListView) Runner.view(script);
    }

    /**
     * Returns null when no record has the type, and tests rely on that null to assert that
     * something was not emitted. Calling equals on the type argument skips records with no "type"
     * instead of throwing. The whole match list is collected and its final element returned, so
     * the newest record wins.
     */
    private static Map<String, Object> last(ListView view, String type) {
        List<Map<String, Object>> found = view.getRecords().stream().filter(record -> type.equals(record.get("type"))).toList();
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    @Test
    void jdClassListIsRefusedByTheLicenceCheck() {
        // No store and no actions: only the open runs, and it is cancelled. The expected message
        // ends with a space, which the assertion compares exactly.
        JSONObject result = run("""
                {"form": "pbd_goodsclass", "plugins": ["kd.scm.pbd.formplugin.list.PbdJDClassList"], "kind": "list"}""");
        assertFalse(result.getBooleanValue("opened"));
        assertEquals("No licence for PRO_PMLJD. ", record(result, 0, "cancelled").getString("message"));
    }

    @Test
    void jdClassListShowsAndHidesOnTheHomePage() {
        // Row 1 has isonhomepage explicitly false, and row 2 omits the flag. Only row 1 is
        // selected later.
        ListView view = listBehindLicence("pbd_goodsclass", "kd.scm.pbd.formplugin.list.PbdJDClassList",
                "\"pbd_goodsclass\": [{\"id\": 1, \"source\": \"2\", \"isonhomepage\": false}, {\"id\": 2, \"source\": \"2\"}]");
        // Nothing is selected yet, so the click yields only the no-selection notification.
        view.itemClick("toolbarap", "tblshow", "");
        assertEquals("请至少选择一个分类。", last(view, "notification").get("text"));
        // Ids are passed as Long, matching the numeric ids the plugin reads from the selection.
        view.select(List.of(1L));
        view.itemClick("toolbarap", "tblshow", "");
        assertEquals("设置首页展示成功。", last(view, "notification").get("text"));
        // Reads back what the plugin wrote: tblshow sets the flag to true, and tblunshow below
        // sets it back to false on the same row.
        assertEquals(true, Store.get("pbd_goodsclass", 1).getBoolean("isonhomepage"));
        view.itemClick("toolbarap", "tblunshow", "");
        assertEquals("取消首页展示成功。", last(view, "notification").get("text"));
        assertEquals(false, Store.get("pbd_goodsclass", 1).getBoolean("isonhomepage"));
    }

    @Test
    void jdClassListRefreshRebuildsTheCategoriesFromJdAndMapOpens() {
        // Row 50 (source "2") is expected to be removed by the refresh, while row 51 (source "1")
        // is outside the assertions.
        ListView view = listBehindLicence("pbd_goodsclass", "kd.scm.pbd.formplugin.list.PbdJDClassList",
                CATEGORIES + ", \"pbd_goodsclass\": [{\"id\": 50, \"source\": \"2\"}, {\"id\": 51, \"source\": \"1\"}]");
        view.itemClick("toolbarap", "tblrefeshcat", "");
        assertEquals("更新成功", last(view, "notification").get("text"));
        // After the rebuild, category ids equal the JD catIds, so the old source-"2" row 50 is
        // gone.
        assertNull(Store.get("pbd_goodsclass", 50));
        // longnumber follows the parent chain: 13 → 12 → 11, read root first and joined with dots,
        // gives "11.12.13". isleaf is true because no category has parent 13.
        assertEquals("11.12.13", Store.get("pbd_goodsclass", 13).getString("longnumber"));
        assertEquals(true, Store.get("pbd_goodsclass", 13).getBoolean("isleaf"));
        // The orphan 14 and the disabled 15 are not created.
        assertNull(Store.get("pbd_goodsclass", 14));
        assertNull(Store.get("pbd_goodsclass", 15));
        // Expanding node 11 lists only 12, since 15 was dropped. The ids come back as Integers,
        // while selectcate below holds Longs; List.equals compares elements, so the boxed type
        // matters.
        view.treeNode(11);
        assertEquals(List.of(12), last(view, "treeNodes").get("ids"));
        view.select(List.of(13));
        view.itemClick("toolbarap", "tblmapcate", "");
        assertEquals("pmm_categorymapping", last(view, "showForm").get("formId"));
        assertEquals(List.of(13L), ((Map<?, ?>) last(view, "showForm").get("params")).get("selectcate"));
    }

    @Test
    void jdClassListRefreshShowsJdsRefusal() {
        // The first replace adds an account for tenant "other", and the second renames tenant1 to
        // "none". No account then matches tenant1, the tenant named in the expected message.
        ListView view = listBehindLicence("pbd_goodsclass", "kd.scm.pbd.formplugin.list.PbdJDClassList",
                CATEGORIES.replace("\"T1\"", "\"T1\"}, {\"id\": 2, \"tenant\": \"other\", \"token\": \"T2\"").replace("\"tenant1\"", "\"none\"")
                        + ", \"pbd_goodsclass\": [{\"id\": 50, \"source\": \"2\"}]");
        view.itemClick("toolbarap", "tblrefeshcat", "");
        assertEquals("调用京东标品失败：no JD account of tenant tenant1", last(view, "message").get("text"));
        // A failed JD call leaves the old row 50 in place.
        assertNotNull(Store.get("pbd_goodsclass", 50));
        // A null token gives the "token invalid" message and no success notification.
        view = listBehindLicence("pbd_goodsclass", "kd.scm.pbd.formplugin.list.PbdJDClassList",
                CATEGORIES.replace("\"T1\"", "null") + ", \"pbd_goodsclass\": [{\"id\": 50, \"source\": \"2\"}]");
        view.itemClick("toolbarap", "tblrefeshcat", "");
        assertEquals("token invalid", last(view, "message").get("text"));
        assertNull(last(view, "notification"));
        assertNotNull(Store.get("pbd_goodsclass", 50));
        // Account present but no ec_category table. The refresh still reports success and still
        // deletes row 50, so an empty category set clears the existing source-"2" rows.
        view = listBehindLicence("pbd_goodsclass", "kd.scm.pbd.formplugin.list.PbdJDClassList",
                "\"jd_account\": [{\"id\": 1, \"tenant\": \"tenant1\", \"token\": \"T1\"}], \"pbd_goodsclass\": [{\"id\": 50, \"source\": \"2\"}]");
        view.itemClick("toolbarap", "tblrefeshcat", "");
        assertEquals("更新成功", last(view, "notification").get("text"));
        assertNull(last(view, "message"));
        assertNull(Store.get("pbd_goodsclass", 50));
    }

    @Test
    void standardApiListIsRefusedAndNewNeedsACategoryNode() {
        // Both licences are missing, and each "No licence" sentence keeps its trailing space.
        JSONObject result = run("""
                {"form": "pbd_standardapi", "plugins": ["kd.scm.pbd.formplugin.apiconfig.PbdStandardApiListPlugin"], "kind": "list"}""");
        assertEquals("No licence for PRO_SRMRISK. No licence for PRO_SC. ", record(result, 0, "cancelled").getString("message"));
        // An empty fragment gives an empty store.
        ListView view = listBehindLicence("pbd_standardapi", "kd.scm.pbd.formplugin.apiconfig.PbdStandardApiListPlugin", "");
        // Both a null node and "0" count as no category chosen. Each time, new gives the
        // notification and opens no form.
        for (Object node : new Object[]{null, "0"}) {
            view.treeNode(node);
            view.itemClick("toolbarap", "tblnew", "new");
            assertEquals("请在左树选择合适的接口分类，再新增。", last(view, "notification").get("text"));
            assertNull(last(view, "showForm"));
        }
        // Any other node, here "7", lets new open the pbd_standardapi form.
        view.treeNode("7");
        view.itemClick("toolbarap", "tblnew", "new");
        assertEquals("pbd_standardapi", last(view, "showForm").get("formId"));
    }

    /**
     * Three placeholders, in order: the store fragment, the defaultmalversion value, and the
     * actions. The three mdr_goodsclass rows share one standard. Row 12 is level 2 with enable
     * "0", row 13 is level 3 with a selfclassification, and row 70 is level 3 with neither.
     */
    private static final String UPDATE = """
            {"form": "pbd_updateclass", "plugins": ["kd.scm.pbd.formplugin.PbdUpdateClassPlugin"], "params": {"source": ["2", "7"]},
             "store": {%s, "bos_appcustomparam": [{"id": 1, "app": "mal", "key": "defaultmalversion", "value": "%s"}],
                       "isc_trigger": [{"id": 1, "number": "KD_SRM_MAL_GETCATEGORYS(JD-CQ)"}],
                       "mdr_goodsclassstandard": [{"id": 944842054167432192, "platform": "2"}],
                       "mdr_goodsclass": [{"id": 12, "number": "12", "standard": 944842054167432192, "level": 2, "enable": "0"},
                                          {"id": 13, "number": "13", "standard": 944842054167432192, "level": 3, "selfclassification": "自建笔"},
                                          {"id": 70, "number": "70", "standard": 944842054167432192, "level": 3}],
                       "pbd_goodscategory": [{"id": 1, "source": "2"}]},
             "actions": %s}""";

    @Test
    void updateClassRefreshesJdCategoriesDirectly() {
        // The version value is "false". Step 1 is a save with no row selected, which gives the
        // choose-category notification. Step 3 is a save after selecting row 0, which gives the
        // success notification.
        JSONObject result = run(UPDATE.formatted(CATEGORIES, "false", """
                [{"operate": "save"}, {"selectRows": "entryentity", "rows": [0]}, {"operate": "save"}]"""));
        // Source "2" is shown by a name, and the unknown source "7" by its own code.
        assertEquals(List.of("京东", "7"), result.getJSONObject("data").getJSONArray("entryentity").stream().map(row -> ((JSONObject) row).getString("name")).toList());
        assertEquals("请选择电商分类。", record(result, 1, "notification").getString("text"));
        assertEquals("更新成功。", record(result, 3, "notification").getString("text"));
        // Rows 12 and 13 keep their enable and selfclassification values after the refresh, so the
        // update does not overwrite these fields.
        List<JSONObject> saved = result.getJSONObject("store").getJSONObject("saved").getJSONArray("mdr_goodsclass").toJavaList(JSONObject.class);
        assertEquals(3, saved.size());
        JSONObject pen = saved.stream().filter(row -> "13".equals(row.getString("number"))).findFirst().orElseThrow();
        assertEquals("自建笔", pen.getString("selfclassification"));
        assertEquals("0", saved.stream().filter(row -> "12".equals(row.getString("number"))).findFirst().orElseThrow().getString("enable"));
        // Row 70, absent from the JD categories, is deleted. The filter keeps the check
        // independent of any other deleted ids.
        assertEquals(List.of("70"), result.getJSONObject("store").getJSONObject("deleted").getJSONArray("mdr_goodsclass").stream()
                .filter(id -> "70".equals(id)).toList());
        // With a null token, step 2 carries the message, no notification, and no mdr_goodsclass
        // deletions.
        JSONObject refused = run(UPDATE.formatted(CATEGORIES.replace("\"T1\"", "null"), "false", """
                [{"selectRows": "entryentity", "rows": [0]}, {"operate": "save"}]"""));
        assertEquals("token invalid", record(refused, 2, "message").getString("text"));
        assertNull(record(refused, 2, "notification"));
        assertNull(refused.getJSONObject("store").getJSONObject("deleted").get("mdr_goodsclass"));
    }

    @Test
    void updateClassRunsTheIntegrationTriggerAndFollowsItsProgress() {
        // The version value is "true". The save at step 2 opens pbd_progress with number
        // EXE100002. Closing it with null data at step 3 gives a notification. Closing it with
        // progress 5 at step 4 gives a confirm whose first count is that 5. Answering Yes at step
        // 5 closes the form.
        JSONObject result = run(UPDATE.formatted(CATEGORIES, "true", """
                [{"selectRows": "entryentity", "rows": [0]}, {"operate": "save"}, {"closed": "update", "returnData": null},
                 {"closed": "update", "returnData": {"progress": 5}}, {"confirm": "confirm", "result": "Yes"}]"""));
        JSONObject shown = record(result, 2, "showForm");
        assertEquals("pbd_progress", shown.getString("formId"));
        assertEquals("EXE100002", shown.getJSONObject("params").getString("number"));
        assertEquals("本次操作将转入后台集成云异步继续执行。", record(result, 3, "notification").getString("text"));
        assertEquals("此次更新5条数据，当前3级分类共有1条数据待与自建分类建立对应关系，请知悉。", record(result, 4, "confirm").getString("text"));
        assertNotNull(record(result, 5, "close"));
    }

    @Test
    void updateClassByNumbersChecksThemAndCreatesTheMissingCategories() {
        // The actions run as follows. Steps 2–3 set six numbers and save, which exceeds the limit
        // of five. Steps 4–5 use "11,x", which gives a format error. Steps 6–7 use "13,11,77", and
        // only 77 is reported as failed. Steps 8–10 select the source-"7" row with empty numbers
        // and save.
        JSONObject result = run(UPDATE.formatted(CATEGORIES, "true", """
                [{"selectRows": "entryentity", "rows": [0]}, {"set": "categorynumbers", "value": "1,2,3,4,5,6"}, {"operate": "save"},
                 {"set": "categorynumbers", "value": "11,x"}, {"operate": "save"}, {"set": "categorynumbers", "value": "13,11,77"}, {"operate": "save"},
                 {"selectRows": "entryentity", "rows": [1]}, {"set": "categorynumbers", "value": ""}, {"operate": "save"}]"""));
        assertEquals("每次最多支持更新5个分类。", record(result, 3, "notification").getString("text"));
        assertEquals("输入格式错误，请检查格式。", record(result, 5, "notification").getString("text"));
        assertEquals("以下分类编码更新失败：77。", record(result, 7, "notification").getString("text"));
        assertEquals("不支持集成云调用。", record(result, 10, "notification").getString("text"));
        // 13 already exists and 77 is unknown, so 11 is the only mdr_goodsclass row saved.
        JSONObject created = result.getJSONObject("store").getJSONObject("saved").getJSONArray("mdr_goodsclass").getJSONObject(0);
        assertEquals("11", created.getString("number"));
        assertEquals(1, result.getJSONObject("store").getJSONObject("saved").getJSONArray("mdr_goodsclass").size());
    }

    /**
     * The placeholder is the platform. Both mal_order rows share billno MO1, so the platform is
     * what picks between them. Only C101 and XP1 have tracks; C102 has none. The default action
     * clicks row 1.
     */
    private static final String LOGISTICS = """
            {"form": "pbd_malorderlogistics", "plugins": ["kd.scm.pbd.formplugin.PbdMalOrderLogisticsPlugin"], "params": {"platform": "%s", "billno": "MO1"},
             "store": {"mal_order": [{"id": 1, "billno": "MO1", "platform": "2", "ecorderid": 50, "entryentity": [{"order": 51}, {"order": 52}]},
                                     {"id": 2, "billno": "MO1", "platform": "8", "ecorderid": 60, "entryentity": [{"order": 61}]}],
                       "mal_order_2": [{"id": 50, "jdorderid": "P100"}, {"id": 51, "number": "C101", "jdorderid": "P100"}, {"id": 52, "number": "C102", "jdorderid": "P100"}],
                       "mal_order_8": [{"id": 60, "porderid": "XP1"},
                                       {"id": 61, "orderid": "XP1", "entryentity": [{"goods": {"id": 3, "number": "S1", "name": "笔", "mainpic": "p.png"}, "packageid": "PK1", "sendno": "SN1"}]}],
                       "ec_package": [{"id": "PK1", "deliveryItems": [{"skuId": "s1", "num": 4}]}],
                       "ec_ordertrack": [{"id": 1, "platform": "2", "orderid": "C101", "porderid": "P100", "logisticnumber": "SF1", "expresscompany": "顺丰",
                                          "logistics": [{"msgtime": "t1", "content": "揽收"}, {"msgtime": "t2", "content": "派送"}]},
                                         {"id": 2, "platform": "8", "orderid": "XP1", "logisticnumber": "SN1", "expresscompany": "中通",
                                          "logistics": [{"msgtime": "t3", "content": "发出"}]}]},
             "actions": [{"rowClick": "entryentity", "row": 1}]}""";

    @Test
    void jdOrderLogisticsShowTheTracksAndEachRowsHistory() {
        // On platform "2", the rows are the child order numbers of order 50's entries. At step 0,
        // the visible record lists the three package field keys.
        JSONObject result = run(LOGISTICS.formatted("2"));
        JSONObject data = result.getJSONObject("data");
        assertEquals(List.of("C101", "C102"), data.getJSONArray("entryentity").stream().map(row -> ((JSONObject) row).getString("orderid")).toList());
        assertEquals(List.of("packageid", "skuentryentity", "packageno"), record(result, 0, "visible").getJSONArray("keys"));
        // Row 1 is C102, which has no track: the click gives the notification and logisticno stays
        // null.
        assertEquals("暂无相关物流信息。", record(result, 1, "notification").getString("text"));
        assertNull(data.getString("logisticno"));
        // Clicking row 0 loads SF1. Its history appears in reverse of the stored order, so "t2"
        // comes before "t1".
        JSONObject opened = run(LOGISTICS.formatted("2").replace("\"row\": 1", "\"row\": 0"));
        assertEquals("SF1", opened.getJSONObject("data").getString("logisticno"));
        assertEquals(List.of("派送", "揽收"), opened.getJSONObject("data").getJSONArray("childentryentity").stream()
                .map(row -> ((JSONObject) row).getString("content")).toList());
    }

    @Test
    void xyOrderLogisticsShowTheParcelAndItsItems() {
        // On platform "8", the row takes orderid, packageid and sendno (as logisticnumber) from
        // the child order's entry. packageno is set to PK1.
        JSONObject data = run(LOGISTICS.formatted("8").replace("\"row\": 1", "\"row\": 0")).getJSONObject("data");
        JSONObject row = data.getJSONArray("entryentity").getJSONObject(0);
        assertEquals(List.of("XP1", "PK1", "SN1"), List.of(row.getString("orderid"), row.getString("packageid"), row.getString("logisticnumber")));
        assertEquals("PK1", data.getString("packageno"));
        assertEquals("发出", data.getJSONArray("childentryentity").getJSONObject(0).getString("content"));
        // sku and skuname come from the goods number and name, not from the package's skuId. qty
        // is the package's num, 4, read as the text "4".
        JSONObject item = data.getJSONArray("skuentryentity").getJSONObject(0);
        assertEquals(List.of("S1", "笔", "4"), List.of(item.getString("sku"), item.getString("skuname"), item.getString("qty")));
    }
}
