/*
 * Exercises PbdCheckItemEdit on a new pbd_check_item, and the licence check of PbdCheckItemList.
 * The shared STORE holds suppliers, orders, dimensions, indicators, grades and one score scheme.
 * checkItem joins params, data and action fragments into one ADDNEW script. Each test reads the
 * lookups offered, the dialogs shown, the notifications and the resulting entry rows by step
 * index, with step 0 as the form's opening. THRESHOLD describes a rule-combination item on
 * dimension 31, which later tests vary by string replacement.
 */
package kd.scm.pbd.formplugin.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.ScriptTest;

/** Check items (pbd_check_item) on orders (pm_order) by supplier, with their check run, and their list. */
class CheckItemPluginsTest extends ScriptTest {

    /**
     * Dimension 31 maps pm_order.supplier and carries indicators 41 and 42, while indicator 43
     * sits on dimension 32. Score scheme 61 maps 0-60 to High (51), 60-80 to Low (52) and 80 up to
     * None (53).
     */
    static final String STORE = """
            "store": {"bos_entityobject": [{"id": "pm_order", "number": "pm_order"}, {"id": "pm_receive", "number": "pm_receive"}],
             "bd_supplier": [{"id": 1, "number": "S1"}, {"id": 2, "number": "S2"}],
             "pm_order": [{"id": 11, "billno": "PO1", "supplier": 1, "amount": 100}, {"id": 12, "billno": "PO2", "supplier": 1, "amount": 50},
                          {"id": 13, "billno": "PO3", "supplier": 2, "amount": 30}],
             "pbd_dim": [{"id": 31, "number": "SUP", "type": "1", "entryentity": [{"mappingentity": "pm_order", "mappingfield": "supplier"}]},
                         {"id": 32, "number": "MON", "type": "2"}],
             "pbd_indicator": [{"id": 41, "number": "AMT", "name": "Amount", "indicatortype": "1", "bizobject": "pm_order",
                                "calformula_tag": "{\\"expression\\": \\"sum(amount)\\"}", "dimentry": [{"indicatordim": 31}]},
                               {"id": 42, "number": "CNT", "name": "Count", "indicatortype": "1", "bizobject": "pm_order",
                                "calformula_tag": "{\\"expression\\": \\"count(billno)\\"}", "dimentry": [{"indicatordim": 31}]},
                               {"id": 43, "number": "MAMT", "indicatortype": "1", "bizobject": "pm_order", "dimentry": [{"indicatordim": 32}]}],
             "bd_evagrade": [{"id": 51, "name": "High"}, {"id": 52, "name": "Low"}, {"id": 53, "name": "None"}],
             "pbd_risklevelscore": [{"id": 61, "entryentity": [{"risklevel": 53, "valuefrom": 80, "valueto": 999999999},
               {"risklevel": 52, "valuefrom": 60, "valueto": 80}, {"risklevel": 51, "valuefrom": 0, "valueto": 60}]}]}""";

    /**
     * JSON.toJSONString of a String yields a quoted, escaped JSON string, so the filter lands in
     * the script as string text for filtercondition_tag rather than as an object; amountOver(60)
     * gives a single amount > 60 row.
     */
    static String amountOver(int amount) {
        return JSON.toJSONString("{\"filterRow\": [{\"fieldName\": \"amount\", \"compareType\": \">\", \"value\": [{\"value\": " + amount + "}]}]}");
    }

    /**
     * Wraps an expression the same way, as the quoted text of an expression object.
     */
    static String formula(String expression) {
        return JSON.toJSONString("{\"expression\": \"" + expression + "\"}");
    }

    /** A threshold check item by rule combination: over 60 is High, over 40 Low. */
    private static final String THRESHOLD = "\"number\": \"CI1\", \"name\": \"Big orders\", \"dim\": 31, \"risklevelscore\": 61, \"type\": \"1\","
            + " \"assessmentmethod\": \"2\", \"entryentity\": [{\"indicator\": 41, \"isscore\": true, \"weight\": 100}],"
            + " \"checkentry\": [{\"bizobject\": \"pm_order\", \"checkresult\": 51, \"filtercondition\": \"amount > 60\", \"filtercondition_tag\": "
            + amountOver(60) + "}, {\"bizobject\": \"pm_order\", \"checkresult\": 52, \"filtercondition\": \"amount > 40\", \"filtercondition_tag\": "
            + amountOver(40) + "}]";

    /**
     * Every call builds an ADDNEW base form. params and data are object bodies and actions is an
     * array body, all without their brackets; an empty string gives an empty one.
     */
    private static JSONObject checkItem(String params, String data, String actions) {
        return run("{\"form\": \"pbd_check_item\", \"plugins\": [\"kd.scm.pbd.formplugin.edit.PbdCheckItemEdit\"], \"kind\": \"base\","
                + " \"status\": \"ADDNEW\"," + STORE + ", \"params\": {" + params + "}, \"data\": {" + data + "}, \"actions\": [" + actions + "]}");
    }

    private static JSONObject data(JSONObject result) {
        return result.getJSONObject("data");
    }

    @Test
    void newCheckItemTakesTheDimensionAndScoreSchemeItIsOpenedWith() {
        // Params passed on opening fill dim and risklevelscore, and the enable record of the
        // opening step lists only the dim key.
        JSONObject result = checkItem("\"dim\": 31, \"risklevelscore\": 61", "", "");
        assertEquals(31L, data(result).getLongValue("dim"));
        assertEquals(61L, data(result).getLongValue("risklevelscore"));
        assertEquals(List.of("dim"), record(result, 0, "enable").getJSONArray("keys"));
    }

    @Test
    void lookupsNeedTheDimensionAndLeaveOutWhatIsChosen() {
        // With THRESHOLD, the indicator lookup at step 1 offers only 42: 41 is already chosen and
        // 43 belongs to dimension 32. Only pm_order is offered as business object. The result
        // lookup offers only 53, while 51 and 52 are already used in checkentry. Without a
        // dimension, the indicator lookup raises an error, and the business object lookup warns
        // and opens nothing.
        JSONObject result = checkItem("", THRESHOLD, """
                {"f7": "indicator", "row": 0}, {"f7": "bizobject", "row": 0}, {"f7": "checkresult", "row": 0}""");
        assertEquals(List.of(42L), record(result, 1, "f7").getJSONArray("rows"));
        assertEquals(List.of("pm_order"), record(result, 2, "f7").getJSONArray("rows"));
        assertEquals(List.of(53L), record(result, 3, "f7").getJSONArray("rows"));
        JSONObject noDim = checkItem("", "\"entryentity\": [{}], \"checkentry\": [{}]", """
                {"f7": "indicator", "row": 0}, {"f7": "bizobject", "row": 0}""");
        assertEquals("请先维护检查维度。", record(noDim, 1, "error").getString("text"));
        assertEquals("请先维护检查维度。", record(noDim, 2, "notification").getString("text"));
        assertNull(record(noDim, 2, "f7"));
    }

    @Test
    void thresholdConditionIsEditedInAFilterDialogOnTheRowsBusinessObject() {
        // For a threshold item (type 1), clicking row 1's condition opens the filter grid dialog
        // over that row's business object, and the returned data_desc becomes the condition text.
        JSONObject result = checkItem("", THRESHOLD, """
                {"rowClick": "checkentry", "row": 1}, {"click": "filtercondition"},
                {"closed": "filtercondition", "returnData": {"data_desc": "amount > 45", "data_tag": "{}"}}""");
        JSONObject shown = record(result, 2, "showForm");
        assertEquals("pbd_largertextedit_fg", shown.getString("formId"));
        assertEquals("pm_order", shown.getJSONObject("params").getString("filterGridFormId"));
        assertEquals("amount > 45", data(result).getJSONArray("checkentry").getJSONObject(1).getString("filtercondition"));
    }

    @Test
    void indicatorConditionIsAFormulaOverTheIndicatorsAndTheBusinessObjectsFields() {
        // Type 2 switches to the formula dialog, whose tree lists the chosen indicator AMT before
        // the business object pm_order. The return data is JSON text: its zh_CN description fills
        // filtercondition and the expression stays in filtercondition_tag.
        String data = THRESHOLD.replace("\"type\": \"1\"", "\"type\": \"2\"");
        JSONObject result = checkItem("", data, """
                {"selectRows": "checkentry", "rows": [0]}, {"click": "filtercondition"},
                {"closed": "filtercondition", "returnData": "{\\"expression\\": \\"AMT > 100\\", \\"description\\": {\\"zh_CN\\": \\"Amount > 100\\"}}"}""");
        JSONObject params = record(result, 2, "showForm").getJSONObject("params");
        assertEquals("pbd_formula", record(result, 2, "showForm").getString("formId"));
        JSONObject tree = JSON.parseObject(params.getString("treenodes"));
        assertEquals("AMT", tree.getJSONArray("children").getJSONObject(0).getString("id"));
        assertEquals("pm_order", tree.getJSONArray("children").getJSONObject(1).getString("id"));
        assertEquals("2", JSON.parseObject(params.getString("indicator")).getString("type"));
        JSONObject row = data(result).getJSONArray("checkentry").getJSONObject(0);
        assertEquals("Amount > 100", row.getString("filtercondition"));
        assertTrue(row.getString("filtercondition_tag").contains("AMT > 100"));
    }

    @Test
    void scoreStandardConditionOfAnIndicatorCheckOffersOnlyItsIndicator() {
        // Though the entry holds indicators 41 and 42, the score standard under 41's row offers
        // only AMT in its tree.
        String data = "\"number\": \"CI2\", \"dim\": 31, \"type\": \"2\", \"assessmentmethod\": \"1\", \"entryentity\": [{\"indicator\": 41,"
                + " \"subentryentity\": [{\"bizobject1\": \"pm_order\"}]}, {\"indicator\": 42}]";
        JSONObject result = checkItem("", data, """
                {"selectRows": "subentryentity", "rows": [0]}, {"click": "filtercondition1"}""");
        JSONObject tree = JSON.parseObject(record(result, 2, "showForm").getJSONObject("params").getString("treenodes"));
        assertEquals(1, tree.getJSONArray("children").size());
        assertEquals("AMT", tree.getJSONArray("children").getJSONObject(0).getString("id"));
    }

    @Test
    void changesOfDimensionTypeAndAssessmentClearWhatNoLongerApplies() {
        String scored = THRESHOLD.replace("\"assessmentmethod\": \"2\", \"entryentity\": [{", "\"assessmentmethod\": \"1\","
                + " \"entryentity\": [{\"subentryentity\": [{\"itemscore\": 10}], ");
        // Type 3 forces assessment method 2 and drops the score standards but keeps both check
        // rows. Switching the method to 1 drops the check rows, and changing the dimension drops
        // both entries.
        JSONObject type = checkItem("", scored, "{\"set\": \"type\", \"value\": \"3\"}");
        assertEquals("2", data(type).getString("assessmentmethod"));
        assertEquals(0, data(type).getJSONArray("entryentity").getJSONObject(0).getJSONArray("subentryentity").size());
        assertEquals(2, data(type).getJSONArray("checkentry").size());
        JSONObject method = checkItem("", THRESHOLD, "{\"set\": \"assessmentmethod\", \"value\": \"1\"}");
        assertEquals(0, data(method).getJSONArray("checkentry").size());
        JSONObject dim = checkItem("", THRESHOLD, "{\"set\": \"dim\", \"value\": 32}");
        assertEquals(0, data(dim).getJSONArray("entryentity").size());
        assertEquals(0, data(dim).getJSONArray("checkentry").size());
    }

    @Test
    void anIndicatorUsedInAConditionCannotBeReplacedOrDeleted() {
        String sub = " \"subentryentity\": [{\"filtercondition1\": \"x\", \"filtercondition1_tag\": \"y\"}]}";
        // The check formula uses AMT (41) and MAMT but not CNT (42). Replacing 41 at step 1 is
        // refused with the same message as deletion, and the row keeps its indicator and
        // standards. Deleting it at step 3 is cancelled, while replacing 42 succeeds and empties
        // its standard's condition.
        String data = "\"dim\": 31, \"type\": \"2\", \"assessmentmethod\": \"2\", \"entryentity\": [{\"indicator\": 41," + sub + ", {\"indicator\": 42,"
                + sub + "], \"checkentry\": [{\"filtercondition_tag\": " + formula("AMT > 100 && MAMT > 1") + "}]";
        JSONObject result = checkItem("", data, """
                {"set": "indicator", "value": 43, "row": 0}, {"selectRows": "entryentity", "rows": [0]}, {"operate": "deleteentry"},
                {"set": "indicator", "value": 43, "row": 1}""");
        assertEquals("指标“Amount”已在触发条件中使用，不允许删除。", record(result, 1, "notification").getString("text"));
        JSONObject refused = data(result).getJSONArray("entryentity").getJSONObject(0);
        assertEquals(41L, refused.getLongValue("indicator"));
        assertEquals("x", refused.getJSONArray("subentryentity").getJSONObject(0).getString("filtercondition1"));
        assertTrue(record(result, 3, "operation").getBooleanValue("cancelled"));
        JSONObject replaced = data(result).getJSONArray("entryentity").getJSONObject(1);
        assertEquals(43L, replaced.getLongValue("indicator"));
        assertEquals("", replaced.getJSONArray("subentryentity").getJSONObject(0).getString("filtercondition1"));
    }

    @Test
    void turningScoringOffAsksBeforeDroppingScoreStandards() {
        // Row 0 is scored and has standards; row 1 is scored without any.
        String data = "\"dim\": 31, \"type\": \"1\", \"assessmentmethod\": \"1\", \"entryentity\": [{\"indicator\": 41, \"isscore\": true,"
                + " \"weight\": 60, \"subentryentity\": [{\"filtercondition1\": \"amount > 60\"}]}, {\"indicator\": 42, \"isscore\": true, \"weight\": 40}]";
        JSONObject yes = checkItem("", data, """
                {"set": "isscore", "value": false, "row": 0}, {"confirm": "deletesubenty", "result": "Yes"}""");
        // Unscoring a row with standards asks first at step 1; Yes zeroes the weight, drops the
        // standards, and step 2 disables fields.
        assertEquals("deletesubenty", record(yes, 1, "confirm").getString("callBackId"));
        JSONObject row = data(yes).getJSONArray("entryentity").getJSONObject(0);
        assertEquals(0, row.getIntValue("weight"));
        assertEquals(0, row.getJSONArray("subentryentity").size());
        assertFalse(record(yes, 2, "enable").getBooleanValue("value"));
        JSONObject no = checkItem("", data, """
                {"set": "isscore", "value": false, "row": 0}, {"confirm": "deletesubenty", "result": "No"}""");
        assertTrue(data(no).getJSONArray("entryentity").getJSONObject(0).getBooleanValue("isscore"));
        // Row 1 has no standards, so its weight is zeroed without a question; clicking row 0,
        // still scored, enables the fields again at step 2.
        JSONObject plain = checkItem("", data, "{\"set\": \"isscore\", \"value\": false, \"row\": 1}, {\"rowClick\": \"entryentity\", \"row\": 0}");
        assertEquals(0, data(plain).getJSONArray("entryentity").getJSONObject(1).getIntValue("weight"));
        assertFalse(record(plain, 1, "enable").getBooleanValue("value"));
        assertTrue(record(plain, 2, "enable").getBooleanValue("value"));
    }

    @Test
    void scoreStandardLevelsFollowTheirScoreInTheScoreScheme() {
        String data = "\"dim\": 31, \"type\": \"1\", \"assessmentmethod\": \"1\", \"entryentity\": [{\"indicator\": 41, \"subentryentity\":"
                + " [{\"itemscore\": 70}, {\"itemscore\": 90, \"veto\": true, \"vetostrategy\": \"stop\"}]}]";
        // Setting a score before a score scheme is refused at step 1. Once scheme 61 is set, score
        // 50 falls in 0-60 and gets High (51). The untouched score 90 of row 1 falls in 80 and up
        // and gets None (53). Clearing veto on row 1 empties its veto strategy.
        JSONObject result = checkItem("", data, """
                {"set": "itemscore", "value": 20, "row": 0}, {"set": "risklevelscore", "value": 61}, {"set": "itemscore", "value": 50, "row": 0},
                {"set": "veto", "value": false, "row": 1}""");
        assertEquals("请先录入等级得分方案。", record(result, 1, "notification").getString("text"));
        List<Object> rows = data(result).getJSONArray("entryentity").getJSONObject(0).getJSONArray("subentryentity");
        assertEquals(51L, ((JSONObject) rows.get(0)).getLongValue("checkresult1"));
        assertEquals(53L, ((JSONObject) rows.get(1)).getLongValue("checkresult1"));
        assertEquals("", ((JSONObject) rows.get(1)).getString("vetostrategy"));
    }

    @Test
    void checkRunsTheItemOnTheChosenOrder() {
        // Check opens a pm_order list at step 1. Choosing order 12 (amount 50) misses amount > 60
        // but hits amount > 40, so the result is Low. Without a dimension, check opens nothing.
        JSONObject result = checkItem("", THRESHOLD, """
                {"operate": "check"}, {"closed": "CCB_CHECK", "selectedRows": [12]}""");
        assertEquals("pm_order", record(result, 1, "showForm").getJSONObject("list").getString("billFormId"));
        JSONObject checked = JSON.parseObject(record(result, 2, "showForm").getJSONObject("params").getString("largeTextValue"));
        assertEquals("Low", checked.getString("checkResultName"));
        assertEquals(List.of("amount > 40"), checked.getJSONArray("hitConditions"));
        JSONObject noDim = checkItem("", "\"type\": \"2\", \"assessmentmethod\": \"1\"", "{\"operate\": \"check\"}");
        assertNull(record(noDim, 1, "showForm"));
    }

    @Test
    void checkItemListOpensOnlyWithAFeatureLicence() {
        // Under app src the list open is cancelled, and the message carries the feature code
        // asserted below.
        JSONObject result = run("{\"form\": \"pbd_check_item\", \"plugins\": [\"kd.scm.pbd.formplugin.list.PbdCheckItemList\"], \"kind\": \"list\","
                + " \"app\": \"src\"}");
        assertFalse(result.getBooleanValue("opened"));
        assertTrue(record(result, 0, "cancelled").getString("message").contains("0DUM2+6E41IA"));
    }
}
