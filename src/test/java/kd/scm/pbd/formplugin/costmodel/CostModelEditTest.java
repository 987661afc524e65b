/*
 * Runs the cost model edit, sheet, list, version list and bill estimate plugins through scripts
 * built by the inherited script helper, then checks the final data, the saved store and the
 * recorded dialogs. Most tests start from the stored model MODEL, whose tree rows, as the
 * assertions show, are mat, steel, copper, sub, labor and total with ids 101 to 106, steel under
 * mat, and sub holding the formula steel+copper. Tests needing another tree edit the stored rows
 * before run, so each case differs from that model only in the lines shown.
 */
package kd.scm.pbd.formplugin.costmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;

/** The cost model bill: its cost item tree, formulas, versions, the sheet buttons and the model list. */
class CostModelEditTest extends CostModelScripts {

    /**
     * Both edit plugins are loaded together, so tree, formula, version and sheet actions all act
     * on the same form.
     */
    private static final String EDIT = "[\"kd.scm.pbd.formplugin.costmodel.PbdCostModelEditPlugin\", "
            + "\"kd.scm.pbd.formplugin.costmodel.PbdCostModelSpreadEditPlugin\"]";

    /**
     * Opens MODEL in EDIT status as a bill with empty params and the given actions; callers may
     * still change the returned script's store before running it.
     */
    private static JSONObject bill(String actions) {
        JSONObject script = script("pbd_costmodel", EDIT, "", "{}", actions);
        script.put("kind", "bill");
        script.put("status", "EDIT");
        script.put("pkId", MODEL);
        return script;
    }

    /**
     * Returns the cost item tree rows of the final data in row order.
     */
    private static JSONArray tree(JSONObject result) {
        return result.getJSONObject("data").getJSONArray("treeentryentity");
    }

    @Test
    void newModelTakesItsParamsKeysAndFirstVersionAndNewRowsGetKeys() {
        // No pkId or status is set, so the form starts as a new model, and the number and name
        // passed in the fourth argument reach the data.
        JSONObject script = script("pbd_costmodel", EDIT, "", "{\"number\": \"CM-9\", \"name\": \"泵成本\", \"nothere\": 1}",
                "[{\"operate\": \"newitementry\"}]");
        script.put("kind", "bill");
        // Row 1 has no key and gets a generated one, six characters starting with a letter; row
        // 2's key kept is left alone.
        script.put("data", JSON.parseObject("{\"treeentryentity\": [{\"id\": 1, \"pid\": 0}, {\"id\": 2, \"pid\": 1, \"key\": \"kept\"}]}"));
        JSONObject data = run(script).getJSONObject("data");
        assertEquals("CM-9", data.getString("number"));
        assertEquals("泵成本", data.getString("name"));
        // A new model starts at version 001, shown as V1.0.
        assertEquals("001", data.getString("version"));
        assertEquals("V1.0", data.getString("versionnumber"));
        String key = data.getJSONArray("treeentryentity").getJSONObject(0).getString("key");
        assertTrue(key.matches("[a-z][a-z0-9]{5}"));
        assertEquals("kept", data.getJSONArray("treeentryentity").getJSONObject(1).getString("key"));
        // newitementry appends a third row that is a leaf and gets its own key.
        JSONObject added = data.getJSONArray("treeentryentity").getJSONObject(2);
        assertEquals(true, added.getBoolean("isleaf"));
        assertTrue(added.getString("key").matches("[a-z][a-z0-9]{5}"));
    }

    @Test
    void copyKeysKeylessRowsAndStartsAnEmptyVersionAtTheFirst() {
        JSONObject script = bill("[{\"operate\": \"copy\"}]");
        JSONObject model = script.getJSONObject("store").getJSONArray("pbd_costmodel").getJSONObject(0);
        // An empty version restarts the copy at 001 and V1.0 even though the version number says
        // V3.0; row 107, added without a key, is row 6 of the copy and gets one.
        model.put("version", "");
        model.put("versionnumber", "V3.0");
        model.getJSONArray("treeentryentity").add(JSON.parseObject("{\"id\": 107, \"pid\": 0, \"isleaf\": true}"));
        JSONObject data = run(script).getJSONObject("data");
        assertTrue(data.getJSONArray("treeentryentity").getJSONObject(6).getString("key").matches("[a-z][a-z0-9]{5}"));
        assertEquals("001", data.getString("version"));
        assertEquals("V1.0", data.getString("versionnumber"));
    }

    @Test
    void insertingUnderAFilledLeafAsksThenClearsItAndAddsAKeyedChild() {
        // Row 1 is steel, a leaf that already has an item type, so insertentry first asks and is
        // cancelled; the Yes answer at step 3 does the insert.
        JSONObject result = run(bill("[{\"selectRows\": \"treeentryentity\", \"rows\": [1]}, {\"operate\": \"insertentry\"},"
                + "{\"confirm\": \"insertentry\", \"result\": \"Yes\"}]"));
        assertEquals("insertentry", record(result, 2, "confirm").getString("callBackId"));
        assertEquals(true, record(result, 2, "operation").getBoolean("cancelled"));
        JSONArray tree = tree(result);
        // Six rows plus the child: steel stops being a leaf and loses its item type, and the child
        // follows it with pid 102, steel's id.
        assertEquals(7, tree.size());
        JSONObject steel = tree.getJSONObject(1);
        assertEquals(false, steel.getBoolean("isleaf"));
        assertNull(steel.get("itemtype"));
        JSONObject child = tree.getJSONObject(2);
        assertEquals(102L, child.getLongValue("pid"));
        assertEquals(true, child.getBoolean("isleaf"));
        assertEquals(6, child.getString("key").length());
    }

    @Test
    void insertingIsRefusedForSeveralRowsAndBelowTheFifthLevel() {
        JSONObject several = run(bill("[{\"selectRows\": \"treeentryentity\", \"rows\": [1, 2]}, {\"operate\": \"insertentry\"}]"));
        assertEquals("不可同时新增多条下级分录", record(several, 2, "notification").getString("text"));
        // Rows 201 to 204 form a chain under mat (101); mat is level 1, so 204, at row 9, is level
        // 5 and a child of it would be level 6.
        JSONObject script = bill("[{\"selectRows\": \"treeentryentity\", \"rows\": [9]}, {\"operate\": \"insertentry\"}]");
        JSONArray rows = script.getJSONObject("store").getJSONArray("pbd_costmodel").getJSONObject(0).getJSONArray("treeentryentity");
        for (int i = 0; i < 4; i++) {
            rows.add(JSON.parseObject("{\"id\": " + (201 + i) + ", \"pid\": " + (i == 0 ? 101 : 200 + i) + ", \"key\": \"deep" + i + "\"}"));
        }
        JSONObject deep = run(script);
        assertEquals("已到达成本模型的最大支持层级5级", record(deep, 2, "notification").getString("text"));
        assertEquals(true, record(deep, 2, "operation").getBoolean("cancelled"));
    }

    @Test
    void deletingARowAFormulaUsesNamesThatFormulaThenDeletesOnYes() {
        // Row 2 is copper, which sub's formula uses, so the confirm warns that the subtotal
        // formula will stop working; after Yes only copper is gone.
        JSONObject result = run(bill("[{\"selectRows\": \"treeentryentity\", \"rows\": [2]}, {\"operate\": \"deleteentry\"},"
                + "{\"confirm\": \"deleteentry\", \"result\": \"Yes\"}]"));
        assertEquals("删除后小计成本的计算公式将失效，确认删除？", record(result, 2, "confirm").getString("text"));
        assertEquals(List.of("mat", "steel", "sub", "labor", "total"), tree(result).stream().map(row -> ((JSONObject) row).getString("key")).toList());
    }

    @Test
    void deletingTheLastChildMakesItsParentALeaf() {
        JSONObject script = bill("[{\"selectRows\": \"treeentryentity\", \"rows\": [1]}, {\"operate\": \"deleteentry\"},"
                + "{\"confirm\": \"deleteentry\", \"result\": \"Yes\"}]");
        JSONArray rows = script.getJSONObject("store").getJSONArray("pbd_costmodel").getJSONObject(0).getJSONArray("treeentryentity");
        // pack (107) and its only child box (108) go in front, and box, now row 1, is deleted.
        rows.add(0, JSON.parseObject("{\"id\": 107, \"pid\": 0, \"key\": \"pack\", \"isleaf\": false}"));
        rows.add(1, JSON.parseObject("{\"id\": 108, \"pid\": 107, \"key\": \"box\", \"isleaf\": true}"));
        JSONObject result = run(script);
        // box is used by no formula, so the plain delete confirm is shown, and pack becomes a leaf
        // once box is gone.
        assertEquals("是否确认删除成本项目？", record(result, 2, "confirm").getString("text"));
        JSONObject pack = tree(result).getJSONObject(0);
        assertEquals("pack", pack.getString("key"));
        assertEquals(true, pack.getBoolean("isleaf"));
    }

    @Test
    void costItemFillsALeafAndPriceComparisonReachesTheAncestors() {
        // Cost item 7 goes on steel, item type 11 on copper, and price comparison is turned on for
        // the new row sub2.
        JSONObject script = bill("[{\"set\": \"costitem\", \"value\": 7, \"row\": 1}, {\"set\": \"itemtype\", \"value\": \"11\", \"row\": 2},"
                + "{\"set\": \"ispricecomparable\", \"value\": true, \"row\": 4}]");
        // sub starts not comparable; sub2 (109, pid 104) is inserted as its child at row 4,
        // pushing labor to row 5 and total to row 6, and sub becomes a non-leaf.
        JSONArray rows = script.getJSONObject("store").getJSONArray("pbd_costmodel").getJSONObject(0).getJSONArray("treeentryentity");
        rows.getJSONObject(3).put("ispricecomparable", false);
        rows.add(4, JSON.parseObject("{\"id\": 109, \"pid\": 104, \"key\": \"sub2\", \"isleaf\": true}"));
        rows.getJSONObject(3).put("isleaf", false);
        JSONObject result = run(script);
        JSONArray tree = tree(result);
        // Setting cost item 7 gives steel item type 6 and business object bd_country.
        assertEquals("6", tree.getJSONObject(1).getString("itemtype"));
        assertEquals("bd_country", tree.getJSONObject(1).getString("bizobject"));
        // Copper ends with no item type and no test value after item type 11 is set on it.
        assertNull(tree.getJSONObject(2).get("itemtype"));
        assertNull(tree.getJSONObject(2).get("testvalue"));
        // Turning on sub2 makes sub (row 3) and mat (row 0) comparable, while labor (row 5) stays
        // false.
        assertEquals(true, tree.getJSONObject(3).getBoolean("ispricecomparable"));
        assertEquals(true, tree.getJSONObject(0).getBoolean("ispricecomparable"));
        assertEquals(false, tree.getJSONObject(5).getBoolean("ispricecomparable"));
    }

    @Test
    void formulaEditorOpensOnAFormulaRowAndWritesTheFormulaBack() {
        // The editor opens for sub at step 2, its close at step 3 returns an expression and a
        // description, and steel is then selected and the button clicked at steps 4 and 5.
        JSONObject result = run(bill("[{\"rowClick\": \"treeentryentity\", \"row\": 3}, {\"click\": \"calformula\"},"
                + "{\"closed\": \"calformula\", \"returnData\": \"{\\\"expression\\\":\\\"steel*2\\\",\\\"exprDesc\\\":\\\"钢材*2\\\"}\"},"
                + "{\"rowClick\": \"treeentryentity\", \"row\": 1}, {\"click\": \"calformula\"}]"));
        JSONObject shown = record(result, 2, "showForm");
        assertEquals("pbd_formula", shown.getString("formId"));
        JSONObject params = shown.getJSONObject("params");
        // The editor receives sub's current formula and a node tree whose first group lists steel
        // and copper, with mat marked disabled.
        assertEquals("{\"expression\":\"steel+copper\"}", params.getString("formula"));
        JSONObject root = JSON.parseObject(params.getString("treenodes"));
        assertEquals("1554", root.getString("id"));
        List<String> material = root.getJSONArray("children").getJSONObject(0).getJSONArray("children").stream()
                .map(node -> ((JSONObject) node).getString("id")).toList();
        assertEquals(List.of("steel", "copper"), material);
        assertEquals(false, params.getJSONObject("nodeIsEnabled").getBoolean("mat"));
        // The returned description goes into calformula and the expression into calformula_tag as
        // JSON.
        JSONObject sub = tree(result).getJSONObject(3);
        assertEquals("钢材*2", sub.getString("calformula"));
        assertEquals("steel*2", JSON.parseObject(sub.getString("calformula_tag")).getString("expression"));
        // Clicking the button with steel selected opens no editor.
        assertNull(record(result, 5, "showForm"));
    }

    @Test
    void versionChangeOpensTheNextVersionOnlyForAnAuditedModel() {
        // Changing the version saves a copy at 002, V2.0, with status A and opens it by its new
        // id.
        JSONObject result = run(bill("[{\"operate\": \"changeversion\"}]"));
        JSONObject saved = result.getJSONObject("store").getJSONObject("saved").getJSONArray("pbd_costmodel").getJSONObject(0);
        assertEquals("002", saved.getString("version"));
        assertEquals("V2.0", saved.getString("versionnumber"));
        assertEquals("A", saved.getString("status"));
        assertEquals(saved.getLongValue("id"), record(result, 1, "showForm").getJSONObject("params").getLongValue("pkId"));
        // The copy's six rows get new ids above 106 with pid links remapped to them, while labor
        // keeps pid 0 as a root.
        List<JSONObject> rows = saved.getJSONArray("treeentryentity").toJavaList(JSONObject.class);
        assertEquals(6, rows.size());
        assertTrue(rows.get(0).getLongValue("id") > 106);
        assertEquals(rows.get(0).getLongValue("id"), rows.get(1).getLongValue("pid"));
        assertEquals(0L, rows.get(4).getLongValue("pid"));
        // The stored model keeps its own row ids and links.
        DynamicObjectCollection oldRows = Store.get("pbd_costmodel", MODEL).getDynamicObjectCollection("treeentryentity");
        assertEquals(List.of(101L, 102L, 103L, 104L, 105L, 106L), oldRows.stream().map(row -> row.getLong("id")).toList());
        assertEquals(101L, oldRows.get(1).getLong("pid"));
        // With the stored status set to A, the status a fresh version is saved with, changeversion
        // refuses with a notification and opens nothing.
        JSONObject draft = bill("[{\"operate\": \"changeversion\"}]");
        draft.getJSONObject("store").getJSONArray("pbd_costmodel").getJSONObject(0).put("status", "A");
        JSONObject refused = run(draft);
        assertEquals("只有已审核的成本模型可以变更版本。", record(refused, 1, "notification").getString("text"));
        assertNull(record(refused, 1, "showForm"));
    }

    @Test
    void listChangesTheVersionOfOneSelectedModelOnly() {
        // Two ids are selected first and the change is refused at step 2; selecting one id at step
        // 3 lets step 4 open the model form in EDIT.
        JSONObject script = script("pbd_costmodel", "kd.scm.pbd.formplugin.costmodel.PbdCostModelList", "", "{}",
                "[{\"select\": [2000000000011, 1]}, {\"operate\": \"changeversion\"}, {\"select\": [2000000000011]}, {\"operate\": \"changeversion\"}]");
        script.put("kind", "list");
        JSONObject result = run(script);
        assertEquals("不可同时对多条数据进行版本变更。", record(result, 2, "message").getString("text"));
        assertEquals(true, record(result, 2, "operation").getBoolean("cancelled"));
        assertEquals("pbd_costmodel", record(result, 4, "showForm").getString("formId"));
        assertEquals("EDIT", record(result, 4, "showForm").getJSONObject("params").getString("status"));
    }

    @Test
    void versionListOpensTheClickedModelReadOnly() {
        // Clicking the number link on row 0 opens MODEL once, read only, in a new main tab.
        JSONObject script = script("pbd_costmodel", "kd.scm.pbd.formplugin.list.PbdCostModelVersionList", "", "{}",
                "[{\"hyperlink\": \"number\", \"row\": 0}]");
        script.put("kind", "list");
        List<JSONObject> shown = records(run(script), 1, "showForm");
        assertEquals(1, shown.size());
        assertEquals(MODEL, shown.get(0).getJSONObject("params").getLongValue("pkId"));
        assertEquals("VIEW", shown.get(0).getJSONObject("params").getString("status"));
        assertEquals("MainNewTabPage", shown.get(0).getString("showType"));
    }

    @Test
    void sheetButtonsAskToSaveFirstThenOpenTheDesignerAndKeepItsSheet() {
        // Without a pkId the model is unsaved, so spreadreview only asks for a save.
        JSONObject unsaved = script("pbd_costmodel", EDIT, "", "{}", "[{\"operate\": \"spreadreview\"}]");
        unsaved.put("kind", "bill");
        assertEquals("请先保存单据。", record(run(unsaved), 1, "message").getString("text"));
        // Saved, spreadreview opens the quotation template with isreview false and a spreadset
        // callback; closing it stores the returned JSON in spreadjson_tag, and spreadset opens a
        // form with MODEL as billid.
        JSONObject result = run(bill("[{\"operate\": \"spreadreview\"}, {\"closed\": \"spreadset\", \"returnData\": \"{\\\"rows\\\":[]}\"},"
                + "{\"operate\": \"spreadset\"}]"));
        JSONObject review = record(result, 1, "showForm");
        assertEquals("pbd_costquotationtmp", review.getString("formId"));
        assertEquals("false", review.getJSONObject("params").getString("isreview"));
        assertEquals("spreadset", review.getString("closeCallBack"));
        assertEquals("{\"rows\":[]}", result.getJSONObject("data").getString("spreadjson_tag"));
        assertEquals(MODEL, record(result, 3, "showForm").getJSONObject("params").getLongValue("billid"));
    }

    @Test
    void estimateFromAnInquiryTakesItsMaterialLines() {
        // The params name an inquiry bill whose two material lines, 41 and 42, reference materials
        // 31 and 32 in the store.
        JSONObject script = script("pbd_costmodel", "kd.scm.pbd.formplugin.costmodel.PbdBillCostModelEdit",
                ", \"bd_material\": [{\"id\": 31, \"name\": \"轴\"}, {\"id\": 32, \"name\": \"壳\"}], \"sou_inquiry\": [{\"id\": 3000000000001,"
                        + " \"materialentry\": [{\"id\": 41, \"material\": 31}, {\"id\": 42, \"material\": 32}]}]",
                "{\"billid\": 3000000000001, \"billtype\": \"sou_inquiry\"}", "[]");
        script.put("kind", "bill");
        JSONObject result = run(script);
        JSONObject data = result.getJSONObject("data");
        // On opening, the bill id becomes srcbillid and each inquiry line becomes an entry row
        // with its material and source line id, followed by a view update.
        assertEquals("3000000000001", data.getString("srcbillid"));
        JSONArray lines = data.getJSONArray("entryentity");
        assertEquals(List.of(31L, 32L), lines.stream().map(line -> ((JSONObject) line).getLong("materiel")).toList());
        assertEquals(42L, lines.getJSONObject(1).getLongValue("srcbillentryid"));
        assertEquals("updateView", records(result, 0, "updateView").get(0).getString("type"));
    }
}
