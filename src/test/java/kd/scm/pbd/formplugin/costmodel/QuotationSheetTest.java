/*
 * Drives the quotation-sheet plug-ins over the shared cost model and checks what they send to the
 * client: the sheet drawn or restored on opening, test calculation, saving back to the model,
 * reset after a confirmation, and spread events. A run's records are read by step, where step 0 is
 * the form opening and step n follows the n-th action. The helpers take the sheet rows from a
 * setSpreadJson call and the filled cells from an updataValue call.
 */
package kd.scm.pbd.formplugin.costmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** The quotation sheet designer and viewers: the sheet drawn from a cost model, test calculation, saving. */
class QuotationSheetTest extends CostModelScripts {

    private static final String DESIGNER = "kd.scm.pbd.formplugin.costmodel.PbdCostQuotationTmpPlugIn";
    /**
     * Marker sheet whose first cell reads "saved sheet", so a test can tell a stored sheet from
     * one drawn from the model, whose first cell is 报价明细.
     */
    private static final String SAVED_SHEET = "{\"rows\":[[\"saved sheet\",null,null,null,\"A\",\"B\"],[],[]]}";

    /** The rows of the sheet a step sent with setSpreadJson. */
    private static JSONArray sheet(JSONObject result, int step) {
        // Takes the first setSpreadJson call of the step and parses its first argument;
        // orElseThrow fails the test when the step sent no sheet.
        return JSON.parseObject(records(result, step, "clientMethod").stream().filter(r -> "setSpreadJson".equals(r.getString("method")))
                .findFirst().orElseThrow().getJSONArray("args").getString(0)).getJSONArray("rows");
    }

    /**
     * call is the zero-based index among the step's updataValue calls.
     */
    private static JSONArray cells(JSONObject result, int step, int call) {
        return records(result, step, "clientMethod").stream().filter(r -> "updataValue".equals(r.getString("method")))
                .toList().get(call).getJSONArray("args").getJSONObject(0).getJSONArray("cells");
    }

    @Test
    void designerDrawsTheModelAndTestCalculatesFromTheTestValues() {
        // Row 2, column 4 is steel: the header takes rows 0 and 1, and row 1 places steel at 4,
        // copper at 5, sub at 6, labour at 7 and total at 8.
        JSONObject result = run(script("pbd_costquotationtmp", DESIGNER, "", "{\"billid\": 2000000000011, \"showtestcal\": \"true\"}",
                "[{\"cells\": \"spreadap\", \"values\": [{\"r\": 2, \"c\": 4, \"v\": \"20\"}]},"
                        + "{\"itemClick\": \"toolbarap\", \"item\": \"btn_testcal\", \"operationKey\": \"\"}]"));
        JSONArray rows = sheet(result, 0);
        assertEquals(List.of("报价明细", "物料", "供应商", "数量", "材料费"), rows.getJSONArray(0).subList(0, 5));
        assertEquals("合计", rows.getJSONArray(0).get(8));
        assertEquals("小计", rows.getJSONArray(1).get(6));
        // With showtestcal true, the value of the step-0 visible record is true; without it, as in
        // the save test, the value is false.
        assertEquals(true, record(result, 0, "visible").get("value"));
        // steel typed 20; copper and labour from the test values; subtotal and total by their formulas
        assertEquals(List.of("20", "5", "25", "3", "28"), cells(result, 2, 0).stream().map(c -> ((JSONObject) c).getString("v")).toList());
        // Worked through: steel 20 + copper 5 gives sub 25, and sub 25 + labour 3 gives a total of
        // 28, written in column 8 under 合计.
        assertEquals(8, cells(result, 2, 0).getJSONObject(4).getIntValue("c"));
    }

    @Test
    void designerSavesTheSheetToTheModelAndReturnsIt() {
        JSONObject result = run(script("pbd_costquotationtmp", DESIGNER, "", "{\"billid\": 2000000000011}",
                "[{\"itemClick\": \"toolbarap\", \"item\": \"btn_save\", \"operationKey\": \"\"}]"));
        // The model saved by btn_save must hold the same sheet that was returned to the caller at
        // step 1, with isautospread saved as false.
        JSONObject saved = result.getJSONObject("store").getJSONObject("saved").getJSONArray("pbd_costmodel").getJSONObject(0);
        assertEquals(record(result, 1, "returnData").getString("data"), saved.getString("spreadjson_tag"));
        assertEquals(false, saved.getBoolean("isautospread"));
        assertEquals(false, record(result, 0, "visible").get("value"));
        assertTrue(record(result, 1, "close") != null);
    }

    @Test
    void designerKeepsASavedSheetAndResetsItOnlyOnYes() {
        // The model carries SAVED_SHEET and isreview is true; the actions click reset, answer No,
        // then answer Yes.
        JSONObject result = run(script("pbd_costquotationtmp", DESIGNER, SAVED_SHEET, "", "{\"billid\": 2000000000011, \"isreview\": \"true\"}",
                "[{\"itemClick\": \"toolbarap\", \"item\": \"reset\", \"operationKey\": \"\"}, {\"confirm\": \"reset\", \"result\": \"No\"},"
                        + "{\"confirm\": \"reset\", \"result\": \"Yes\"}]"));
        assertEquals("saved sheet", sheet(result, 0).getJSONArray(0).get(0));
        // These keys come from the second visible record sent at opening.
        assertEquals(List.of("btn_save", "reset", "showhistory"), records(result, 0, "visible").get(1).getJSONArray("keys"));
        assertEquals("reset", record(result, 1, "confirm").getString("callBackId"));
        // Answering No keeps the sheet, so the No step sends nothing to the client.
        assertNull(record(result, 2, "clientMethod"));
        // Answering Yes redraws the sheet from the model, so its first cell is the generated
        // header.
        assertEquals("报价明细", sheet(result, 3).getJSONArray(0).get(0));
    }

    @Test
    void showModelDrawsModel1554sSavedSheet() {
        JSONObject result = run(script("pbd_showmodel", "kd.scm.pbd.formplugin.costmodel.PbdShowModelPlugIn", SAVED_SHEET, "", "{}", "[]"));
        assertEquals("saved sheet", sheet(result, 0).getJSONArray(0).get(0));
        // A saved sheet of {} makes the viewer send no client call on opening.
        assertNull(record(run(script("pbd_showmodel", "kd.scm.pbd.formplugin.costmodel.PbdShowModelPlugIn", "{}", "", "{}", "[]")), 0, "clientMethod"));
    }

    @Test
    void showCostModelOperationOpensModel1554() {
        // This uses the five-argument script with no extra entities and empty params; the
        // showcostmodel operation opens the supplier quotation form for MODEL in a new main tab at
        // step 1.
        JSONObject result = run(script("pbd_costmodel", "kd.scm.pbd.formplugin.costmodel.PbdShowEditPlugIn", "", "{}",
                "[{\"operate\": \"showcostmodel\"}]"));
        JSONObject shown = record(result, 1, "showForm");
        assertEquals("pbd_supcostquotation", shown.getString("formId"));
        assertEquals(MODEL, shown.getJSONObject("params").getLongValue("billid"));
        assertEquals("MainNewTabPage", shown.getString("showType"));
    }

    @Test
    void supplierSheetViewerShowsAnAuditedSavedSheetElseGeneratesOne() throws IOException {
        String viewer = "kd.scm.pbd.formplugin.costmodel.PbdShowSupCostQuotationPlugIn";
        // With the stored status C, the saved sheet is sent unchanged.
        assertEquals("saved sheet", sheet(run(script("pbd_supcostquotation", viewer, SAVED_SHEET, "", "{\"billid\": 2000000000011}", "[]")), 0)
                .getJSONArray(0).get(0));
        JSONObject script = script("pbd_supcostquotation", viewer, SAVED_SHEET, "", "{\"billid\": 2000000000011}", "[]");
        // Status A makes the viewer generate the sheet instead of sending the saved one.
        script.getJSONObject("store").getJSONArray("pbd_costmodel").getJSONObject(0).put("status", "A");
        JSONObject result = run(script);
        // The generated sheet is sent as "base64" followed by the Base64 of the gzipped JSON; the
        // test strips the 6-character prefix, inflates the rest and reads row 0, column 4.
        String sent = records(result, 0, "clientMethod").get(0).getJSONArray("args").getString(0);
        assertTrue(sent.startsWith("base64"));
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(sent.substring(6))))) {
            assertEquals("材料费", JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("rows").getJSONArray(0).get(4));
        }
    }

    @Test
    void spreadAskExecuteCallsTheClientAndAnUnknownPluginMethodFails() {
        // selectRows with data [1, 2] is passed on as a client call whose first argument carries
        // that data; the same call with empty data sends nothing at step 2.
        JSONObject result = run(script("pbd_costquotationtmp", DESIGNER, "", "{}",
                "[{\"spread\": \"spreadap\", \"event\": \"askExecute\", \"invokeParams\": {\"method\": \"selectRows\", \"data\": [1, 2]}},"
                        + "{\"spread\": \"spreadap\", \"event\": \"askExecute\", \"invokeParams\": {\"method\": \"selectRows\", \"data\": []}}]"));
        JSONObject call = record(result, 1, "clientMethod");
        assertEquals("selectRows", call.getString("method"));
        assertEquals(List.of(1, 2), call.getJSONArray("args").getJSONObject(0).getJSONArray("data"));
        assertNull(record(result, 2, "clientMethod"));
        // invokePluginMethod fails with a RuntimeException both for a method name the plug-in
        // lacks and for getControl.
        assertThrows(RuntimeException.class, () -> run(script("pbd_costquotationtmp", DESIGNER, "", "{}",
                "[{\"spread\": \"spreadap\", \"event\": \"invokePluginMethod\", \"invokeParams\": {\"invokemethod\": \"nothing\", \"data\": \"x\"}}]")));
        assertThrows(RuntimeException.class, () -> run(script("pbd_costquotationtmp", DESIGNER, "", "{}",
                "[{\"spread\": \"spreadap\", \"event\": \"invokePluginMethod\", \"invokeParams\": {\"invokemethod\": \"getControl\", \"data\": \"spreadap\"}}]")));
    }
}
