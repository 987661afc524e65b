/*
 * Drives the bill field mapping edit and list plugins through scripted sessions and checks the
 * final data and the records each step left. Each edit case builds its script with script(), which
 * opens mapping 9 in EDIT status over the shared STORE, so every case starts from the same two
 * mapping rows; rows() reads the colsmap entry back from the final data. Step 0 is the opening of
 * the form and the n-th action is step n, which is why a click given as the second action is read
 * back at step 2.
 */
package kd.scm.pbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runner;
import kd.bos.host.ScriptTest;
import kd.bos.mvc.form.FormView;

/** The bill field mapping: its edit page with the field pickers and formulas, and its list. */
class BillFieldMappingPluginsTest extends ScriptTest {

    /**
     * Two bills of app 7, a third entity with no app, mapping 9 from bill 1 to bill 2 with two
     * rows, and mapping 10 whose source and target are both bill 2. The first row has a formula
     * carrying a localized caption and the second a bare expression. The formula_tag values are
     * JSON text inside JSON text inside a Java text block, so their quotes carry two levels of
     * escaping.
     */
    private static final String STORE = """
            "store": {"bos_devportal_bizapp": [{"id": 7, "number": "pm"}], "bos_user": [{"id": 1, "name": "admin"}],
              "bos_billmainentity": [{"id": 1, "number": "scm_order", "name": "订单", "bizappid": 7},
                                     {"id": 2, "number": "scm_receipt", "name": "收货单", "bizappid": 7},
                                     {"id": 3, "number": "scm_supplier", "name": "供应商"}],
              "pbd_billfieldmapping": [{"id": 9, "sourcebill": 1, "targetobj": 2, "colsmap": [
                {"sourcebillcol": "billentry.qty", "targetobjcol": "receiptentry.qty",
                 "formula_tag": "{\\"expression\\": \\"billentry.qty\\", \\"localeExprTran\\": {\\"zh_CN\\": \\"明细.数量\\"}}"},
                {"sourcebillcol": "amount", "targetobjcol": "amount", "formula_tag": "{\\"expression\\": \\"amount * 2\\"}"}]},
                {"id": 10, "sourcebill": 2, "targetobj": 2}]}""";

    /**
     * The actions text is spliced raw between the brackets, so callers pass comma-separated action
     * objects, or an empty string for a plain open with no actions.
     */
    private static String script(String actions) {
        return "{\"form\": \"pbd_billfieldmapping\", \"plugins\": [\"kd.scm.pbd.formplugin.PbdBillFieldMappingEditPlugin\"],"
                + " \"kind\": \"bill\", \"status\": \"EDIT\", \"pkId\": 9, " + STORE + ", \"actions\": [" + actions + "]}";
    }

    private static JSONArray rows(JSONObject result) {
        return result.getJSONObject("data").getJSONArray("colsmap");
    }

    @Test
    void loadShowsTheCaptionsOfTheMappedFieldsAndFormulas() {
        // Captions are filled on load: the source and target captions come from the stored field
        // paths, and formuladesc takes the zh_CN entry of localeExprTran when the formula has one
        // (row 0) and falls back to the raw expression "amount * 2" when it has none (row 1).
        JSONArray rows = rows(run(script("")));
        assertEquals("明细.数量", rows.getJSONObject(0).getString("sourcebillcolno"));
        assertEquals("收货明细.数量", rows.getJSONObject(0).getString("targetobjcolno"));
        assertEquals("明细.数量", rows.getJSONObject(0).getString("formuladesc"));
        assertEquals("amount * 2", rows.getJSONObject(1).getString("formuladesc"));
        // A second open through a live view checks that writing these captions during load leaves
        // the model unchanged, so a freshly opened mapping does not count as edited.
        FormView view = Runner.view(JSON.parseObject(script("")));
        view.open(null);
        assertFalse(((kd.bos.entity.datamodel.AbstractFormDataModel) view.getModel()).isDataChanged());
    }

    @Test
    void targetColumnPickerLeavesOutMappedColumnsAndItsChoiceClearsTheSource() {
        // Row 1 maps amount to amount. Clicking its target caption opens a picker over the
        // receipt's fields, and closing targetObjColCB with supplier writes the new target into
        // the row.
        JSONObject result = run(script("""
                {"rowClick": "colsmap", "row": 1}, {"click": "targetobjcolno"},
                {"closed": "targetObjColCB", "returnData": "[{\\"id\\": \\"supplier\\", \\"text\\": \\"供应商\\"}]"}"""));
        // Step 2 is the click, after the open at step 0 and the row click at step 1.
        JSONObject shown = record(result, 2, "showForm");
        assertEquals("选择“收货单”字段", shown.getString("caption"));
        JSONObject tree = JSON.parseObject(shown.getJSONObject("params").getString("jsonTree"));
        // The tree arrives as JSON text in the jsonTree parameter and is parsed a second time;
        // only supplier is offered, so columns mapped on either row are left out, including the
        // current row's own amount.
        assertEquals(List.of("supplier"), tree.getJSONArray("children").stream().map(node -> ((JSONObject) node).getString("id")).toList());
        JSONObject row = rows(result).getJSONObject(1);
        assertEquals("supplier", row.getString("targetobjcol"));
        assertEquals("供应商", row.getString("targetobjcolno"));
        // A new target drops the row's old source column, since that column was chosen against the
        // previous target.
        assertNull(row.get("sourcebillcol"));
    }

    @Test
    void sourceColumnPickerOffersFieldsOfTheTargetsTypeOrTellsWhatIsMissing() {
        // Steps: row click 1, source picker click 2, pick of billentry.price 3, clearing row 1's
        // target 4, and a second click 5 that finds no target and only notifies.
        JSONObject result = run(script("""
                {"rowClick": "colsmap", "row": 1}, {"click": "sourcebillcolno"},
                {"closed": "sourceBillColCB", "returnData": "[{\\"id\\": \\"billentry.price\\", \\"text\\": \\"单价\\"}]"},
                {"set": "targetobjcol", "value": "", "row": 1}, {"click": "sourcebillcolno"}"""));
        JSONObject shown = record(result, 2, "showForm");
        assertEquals("选择“金额”的映射字段", shown.getString("caption"));
        JSONObject tree = JSON.parseObject(shown.getJSONObject("params").getString("jsonTree"));
        assertEquals("amount", tree.getJSONArray("children").getJSONObject(0).getString("id"));
        // The tree has the header field amount first and then an entry node whose children are the
        // entry fields qty and price.
        assertEquals(List.of("billentry.qty", "billentry.price"), tree.getJSONArray("children").getJSONObject(1).getJSONArray("children")
                .stream().map(node -> ((JSONObject) node).getString("id")).toList());
        assertEquals("billentry.price", rows(result).getJSONObject(1).getString("sourcebillcol"));
        assertEquals("当前行目标业务实体名称为空，请先选择目标业务实体名称。", record(result, 5, "notification").getString("text"));
        // With no source bill, both the source column picker and the formula editor stop at steps
        // 2 and 3 with the same notification and open nothing.
        JSONObject noSource = run(script("{\"set\": \"sourcebill\", \"value\": null}, {\"click\": \"sourcebillcolno\"}, {\"click\": \"formuladesc\"}"));
        assertEquals("来源单据为空，请先选择来源单据。", record(noSource, 2, "notification").getString("text"));
        assertEquals("来源单据为空，请先选择来源单据。", record(noSource, 3, "notification").getString("text"));
    }

    @Test
    void formulaIsEditedOverTheSourceFieldTree() {
        // Clicking the formula caption at step 2 opens botp_formula with the source bill's number,
        // the row's current formula_tag text and the source field tree; closing formulaCB at step
        // 3 stores the returned formula.
        JSONObject result = run(script("""
                {"rowClick": "colsmap", "row": 1}, {"click": "formuladesc"},
                {"closed": "formulaCB", "returnData": "{\\"expression\\": \\"amount + 1\\", \\"description\\": {\\"zh_CN\\": \\"加一\\"}}"}"""));
        JSONObject params = record(result, 2, "showForm").getJSONObject("params");
        assertEquals("botp_formula", record(result, 2, "showForm").getString("formId"));
        assertEquals("scm_order", params.getString("entitynumber"));
        assertEquals("{\"expression\": \"amount * 2\"}", params.getString("formula"));
        assertTrue(params.getString("treenodes").contains("\"supplier.id\""));
        JSONObject row = rows(result).getJSONObject(1);
        // The caption comes from the returned description's zh_CN text, and formula_tag keeps the
        // whole returned JSON, from which the expression is read back.
        assertEquals("加一", row.getString("formuladesc"));
        assertEquals("amount + 1", JSON.parseObject(row.getString("formula_tag")).getString("expression"));
    }

    @Test
    void newEntryNeedsATargetAndSaveSetsTheModifier() {
        // A new mapping with no pkId. Step 1 adds a row before any target is chosen, step 2 saves,
        // step 3 sets the target, and steps 4 and 5 add rows.
        JSONObject result = run("{\"form\": \"pbd_billfieldmapping\", \"plugins\": [\"kd.scm.pbd.formplugin.PbdBillFieldMappingEditPlugin\"],"
                + " \"kind\": \"bill\", \"status\": \"ADDNEW\", " + STORE + ", \"actions\": [{\"operate\": \"newentry\"}, {\"operate\": \"save\"},"
                + " {\"set\": \"targetobj\", \"value\": 1}, {\"operate\": \"newentry\"}, {\"operate\": \"newentry\"}]}");
        // The first newentry is cancelled, and the same message is both the operation's cancel
        // message and a notification.
        JSONObject cancelled = record(result, 1, "operation");
        assertTrue(cancelled.getBooleanValue("cancelled"));
        assertEquals("请先选择“目标业务实体”。", cancelled.getString("cancelMessage"));
        assertEquals("请先选择“目标业务实体”。", record(result, 1, "notification").getString("text"));
        // The save fills modifier with 1, the id of the store's only bos_user.
        assertEquals(1, result.getJSONObject("data").getIntValue("modifier"));
        // Only the two rows added after the target was set exist; the cancelled newentry added
        // none, and nothing was written to an entryentity.
        assertEquals(2, rows(result).size());
        assertNull(result.getJSONObject("data").get("entryentity"));
    }

    @Test
    void changingTheTargetClearsTheRowsAndSetsTheApp() {
        // Switching the target to bill 1 empties every mapping row and copies that bill's bizappid
        // 7 into bizapp.
        JSONObject data = run(script("{\"set\": \"targetobj\", \"value\": 1}")).getJSONObject("data");
        assertTrue(data.getJSONArray("colsmap").isEmpty());
        assertEquals(7, data.getIntValue("bizapp"));
    }

    @Test
    void changingTheSourceClearsEverySourceColumn() {
        // Switching the source clears the source column and its caption on each row, while each
        // row keeps its target column.
        JSONArray rows = rows(run(script("{\"set\": \"sourcebill\", \"value\": 2}")));
        assertNull(rows.getJSONObject(0).get("sourcebillcol"));
        assertNull(rows.getJSONObject(1).get("sourcebillcolno"));
        assertEquals("amount", rows.getJSONObject(1).getString("targetobjcol"));
    }

    @Test
    void editedCaptionsAndSelectValueClearWhatTheyStandFor() {
        // Typing over a caption by hand drops the keys it stood for: row 0 loses both target and
        // source columns. Row 1 ends with no source caption and, after selectvalue changes, no
        // formula or formula caption, but it keeps its target amount.
        JSONArray rows = rows(run(script("""
                {"set": "targetobjcolno", "value": "x", "row": 0}, {"set": "sourcebillcolno", "value": "y", "row": 1},
                {"set": "selectvalue", "value": "1", "row": 1}""")));
        assertNull(rows.getJSONObject(0).get("targetobjcol"));
        assertNull(rows.getJSONObject(0).get("sourcebillcol"));
        assertNull(rows.getJSONObject(1).get("sourcebillcolno"));
        assertNull(rows.getJSONObject(1).get("formula_tag"));
        assertNull(rows.getJSONObject(1).get("formuladesc"));
        assertEquals("amount", rows.getJSONObject(1).getString("targetobjcol"));
    }

    @Test
    void listOffersOnlyTheMappedTargets() {
        // The list plugin answers a filter F7 on targetobj.id. At step 0 the filter column becomes
        // an enum listing only bill 2, the target of both stored mappings, and the F7 at step 1 is
        // limited to id 2.
        JSONObject result = run("{\"form\": \"pbd_billfieldmapping\", \"plugins\": [\"kd.scm.pbd.formplugin.PbdBillFieldMappingListPlugin\"],"
                + " \"kind\": \"list\", " + STORE + ", \"actions\": [{\"filterF7\": \"targetobj.id\"}]}");
        JSONObject column = record(result, 0, "filterColumns").getJSONArray("columns").getJSONObject(0);
        assertEquals("enum", column.getString("type"));
        assertEquals(List.of("2:收货单"), column.getJSONArray("comboItems"));
        assertEquals("[2]", record(result, 1, "f7").getJSONArray("ids").toString());
    }
}
