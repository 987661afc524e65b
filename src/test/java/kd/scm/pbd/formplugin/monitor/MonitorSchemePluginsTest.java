/*
 * Runs the monitor scheme editor and its companion forms (score bands, control scheme, control
 * condition dialog, control popup) as scripted bill or form sessions. The tests check lookups,
 * prompts, saved records and returned data. scheme and form both splice STORE and caller fragments
 * into one script string, so each fragment must be valid JSON text in its slot. record reads steps
 * the same way throughout: 0 for opening and n for the n-th action.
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

/** Monitor schemes (pbd_monitorscheme) with their schedules, risk level score bands, control schemes and the control popups. */
class MonitorSchemePluginsTest extends ScriptTest {

    /**
     * The check item test's store text loses its last character, and more entity arrays are
     * appended ending with their own closing brace, so all of them share one store object. Check
     * items 71 to 74 each differ from SCHEME in score scheme, dimension or assessment method.
     */
    private static final String STORE = CheckItemPluginsTest.STORE.substring(0, CheckItemPluginsTest.STORE.length() - 1) + """
            , "pbd_check_item": [{"id": 71, "dim": 31, "assessmentmethod": "2"}, {"id": 72, "dim": 31, "risklevelscore": 61, "assessmentmethod": "2"},
                                {"id": 73, "dim": 32, "risklevelscore": 0, "assessmentmethod": "2"}, {"id": 74, "dim": 31, "risklevelscore": 61, "assessmentmethod": "1"}],
             "pbd_cardcomp": [{"id": 81, "checkitem": 71, "cardtpl": 812}, {"id": 82, "checkitem": 71, "cardtpl": 813}, {"id": 83, "checkitem": 72, "cardtpl": 814}],
             "pbd_cardtplgroup": [{"id": 2353130054856271872}, {"id": 5}],
             "pbd_cardtpl": [{"id": 812, "group": 2353130054856271872}, {"id": 813, "group": 5}, {"id": 814, "group": 2353130054856271872}],
             "pbd_billregister": [{"id": 91, "billentity": "pm_order"}], "pbd_scheme": [{"id": 92, "billentity": 91}],
             "pbd_controltype": [{"id": 2265376663133119488, "parampage": "pbd_controlcondition"}],
             "sch_schedule": [{"id": "SCH1"}], "warn_schedule": [{"id": "W1", "name": "Daily"}],
             "pbd_monitor_result": [{"id": 95, "ctrlresult_tag": "{}"}]}""";

    /**
     * A filled header: dimension 31, score scheme 61, method 2, object pm_order, check item 71 and
     * one submit control row. Tests append more fields after it.
     */
    private static final String SCHEME = "\"number\": \"M001\", \"name\": \"Suppliers\", \"dim\": 31, \"risklevelscore\": 61, \"assessmentmethod\": \"2\","
            + " \"bizobject\": \"pm_order\", \"entryentity\": [{\"checkitem\": 71}], \"ctrlentry\": [{\"operation\": \"submit\"}]";

    /**
     * Opens a new pbd_monitorscheme bill with one plugin from the edit package. data and actions
     * are inserted raw, so an empty data string gives an empty header.
     */
    private static JSONObject scheme(String plugin, String data, String actions) {
        return run("{\"form\": \"pbd_monitorscheme\", \"plugins\": [\"kd.scm.pbd.formplugin.edit." + plugin + "\"], \"kind\": \"bill\","
                + " \"status\": \"ADDNEW\"," + STORE + ", \"data\": {" + data + "}, \"actions\": [" + actions + "]}");
    }

    /**
     * The plugin path is relative to kd.scm.pbd.formplugin, e.g.
     * "edit.SrmControlSchemeEditPlugIn", and params are inserted raw as well.
     */
    private static JSONObject form(String form, String plugin, String params, String data, String actions) {
        return run("{\"form\": \"" + form + "\", \"plugins\": [\"kd.scm.pbd.formplugin." + plugin + "\"], \"kind\": \"bill\", \"status\": \"ADDNEW\","
                + STORE + ", \"params\": {" + params + "}, \"data\": {" + data + "}, \"actions\": [" + actions + "]}");
    }

    private static List<Object> f7Rows(JSONObject result, int step) {
        return record(result, step, "f7").getJSONArray("rows");
    }

    /**
     * Step 1 offers pm_order. At step 2 the row 1 check item lookup offers only 72, which matches
     * dimension, score scheme and method; 71 already sits in row 0. Without a score scheme the
     * lookup offers 71. Quick add passes dimension 31 and score 61. The head card lookup offers 81
     * and 83, whose templates 812 and 814 share a group, and leaves out 82, whose template is in
     * group 5. With no dimension there is a message and no f7.
     */
    @Test
    void schemeLookupsFollowTheDimensionScoreSchemeAndChosenCheckItems() {
        JSONObject result = scheme("PbdMonitorSchemeEdit", SCHEME + ", \"entryentity\": [{\"checkitem\": 71}, {}]", """
                {"f7": "bizobject"}, {"f7": "checkitem", "row": 1}, {"quickAddNew": "checkitem"}, {"f7": "headcardcomp"}""");
        assertEquals(List.of("pm_order"), f7Rows(result, 1));
        assertEquals(List.of(72L), f7Rows(result, 2));
        JSONObject noScore = scheme("PbdMonitorSchemeEdit", "\"dim\": 31, \"assessmentmethod\": \"2\", \"entryentity\": [{}]", "{\"f7\": \"checkitem\", \"row\": 0}");
        assertEquals(List.of(71L), f7Rows(noScore, 1));
        JSONObject added = record(result, 3, "showForm").getJSONObject("params");
        assertEquals(31L, added.getLongValue("dim"));
        assertEquals(61L, added.getLongValue("risklevelscore"));
        assertEquals(List.of(81L, 83L), f7Rows(result, 4));
        JSONObject noDim = scheme("PbdMonitorSchemeEdit", "", "{\"f7\": \"bizobject\"}");
        assertEquals("请先输入监控维度。", record(noDim, 1, "message").getString("text"));
        assertNull(record(noDim, 1, "f7"));
    }

    /**
     * The combine dialog for row 0's components [81, 82] gets the first as framework and the rest
     * as shown: "81" and ["82"]. The returned framework, 82, then comes first in cardcomponent. A
     * row without a check item gets a message instead.
     */
    @Test
    void cardComponentsArePickedInTheCombineDialogFrameworkFirst() {
        JSONObject result = scheme("PbdMonitorSchemeEdit", SCHEME + ", \"entryentity\": [{\"checkitem\": 71, \"cardcomponent\": [81, 82]}]", """
                {"rowClick": "entryentity", "row": 0}, {"f7": "cardcomponent", "row": 0},
                {"closed": "ccb_card_combine_chkitem", "returnData": {"cardcomp_framework": "82", "cardcomp_show": "[81]"}}""");
        JSONObject params = record(result, 2, "showForm").getJSONObject("params");
        assertEquals("81", params.getString("cardcomp_framework"));
        assertEquals("[\"82\"]", params.getString("cardcomp_show"));
        assertEquals(82L, result.getJSONObject("data").getJSONArray("entryentity").getJSONObject(0).getJSONArray("cardcomponent").getLongValue(0));
        JSONObject empty = scheme("PbdMonitorSchemeEdit", SCHEME + ", \"entryentity\": [{}]", "{\"f7\": \"cardcomponent\", \"row\": 0}");
        assertEquals("请先输入检查项。", record(empty, 1, "message").getString("text"));
    }

    /**
     * Changing the object first asks con_bizobject. Yes clears the control rows and points the
     * filter at pm_receive. Cancel keeps pm_order, the filter and the control row through save.
     * After monitor type, method and dimension are changed in turn, exceplan, bizobject and the
     * check item rows are empty.
     */
    @Test
    void changingTheObjectAsksBeforeDroppingOperationControls() {
        JSONObject yes = scheme("PbdMonitorSchemeEdit", SCHEME, """
                {"set": "bizobject", "value": "pm_receive"}, {"confirm": "con_bizobject", "result": "Yes"}""");
        assertEquals("con_bizobject", record(yes, 1, "confirm").getString("callBackId"));
        assertEquals(0, yes.getJSONObject("data").getJSONArray("ctrlentry").size());
        assertEquals("pm_receive", record(yes, 2, "filterEntity").getString("entityNumber"));
        JSONObject cancel = scheme("PbdMonitorSchemeEdit", SCHEME, """
                {"filterGrid": "filtergrid", "condition": {"filterRow": [{"fieldName": "amount", "compareType": ">", "value": [{"value": 5}]}]}},
                {"set": "bizobject", "value": "pm_receive"}, {"confirm": "con_bizobject", "result": "Cancel"}, {"operate": "save"}""");
        assertEquals("pm_order", cancel.getJSONObject("data").getString("bizobject"));
        assertTrue(cancel.getJSONObject("data").getString("filtergridtext_tag").contains("amount"));
        assertEquals(1, cancel.getJSONObject("data").getJSONArray("ctrlentry").size());
        JSONObject dim = scheme("PbdMonitorSchemeEdit", SCHEME + ", \"monitortype\": \"2\", \"exceplan\": \"daily\"", """
                {"set": "monitortype", "value": "1"}, {"set": "assessmentmethod", "value": "1"}, {"set": "dim", "value": 32}""");
        assertNull(dim.getJSONObject("data").get("exceplan"));
        assertNull(dim.getJSONObject("data").get("bizobject"));
        assertEquals(0, dim.getJSONObject("data").getJSONArray("entryentity").size());
    }

    /**
     * Step 3's condition click opens a filter form on pbd_monitor_result for control row 0. Step 4
     * opens wf_msgcontent, and its returned zh_CN title becomes that row's msg. Save keeps both
     * the filter and the msg.
     */
    @Test
    void savedFilterAndMessageAreKeptWithTheScheme() {
        JSONObject result = scheme("PbdMonitorSchemeEdit", SCHEME, """
                {"filterGrid": "filtergrid", "condition": {"filterRow": [{"fieldName": "amount", "compareType": ">", "value": [{"value": 5}]}]}},
                {"rowClick": "ctrlentry", "row": 0}, {"click": "condition"}, {"click": "msg"},
                {"closed": "msg", "returnData": {"title": {"zh_CN": "风险"}}}, {"operate": "save"}""");
        assertEquals("pbd_monitor_result", record(result, 3, "showForm").getJSONObject("params").getString("filterGridFormId"));
        assertEquals("wf_msgcontent", record(result, 4, "showForm").getString("formId"));
        JSONObject saved = result.getJSONObject("store").getJSONObject("saved").getJSONArray("pbd_monitorscheme").getJSONObject(0);
        assertTrue(saved.getString("filtergridtext_tag").contains("amount"));
        assertEquals("风险", saved.getJSONArray("ctrlentry").getJSONObject(0).getString("msg"));
    }

    /**
     * pm_order is registered as bill 91, whose control scheme is 92, so that scheme opens by pkId.
     * pm_receive has no registration, so a new scheme opens marked isfrommonitor. Without an
     * object the result is a message.
     */
    @Test
    void controlSchemeOpensTheBillsSchemeOrANewOne() {
        JSONObject existing = scheme("PbdMonitorSchemeEdit", SCHEME, "{\"operate\": \"controlscheme\"}");
        assertEquals(92L, record(existing, 1, "showForm").getJSONObject("params").getLongValue("pkId"));
        JSONObject created = scheme("PbdMonitorSchemeEdit", SCHEME.replace("\"bizobject\": \"pm_order\"", "\"bizobject\": \"pm_receive\""),
                "{\"operate\": \"controlscheme\"}");
        assertEquals("true", record(created, 1, "showForm").getJSONObject("params").getString("isfrommonitor"));
        JSONObject none = scheme("PbdMonitorSchemeEdit", "", "{\"operate\": \"controlscheme\"}");
        assertEquals("请先输入监控对象。", record(none, 1, "message").getString("text"));
    }

    /**
     * Plan GONE is not among the stored schedules. Clicking exceplan therefore gives the
     * deleted-plan notice and opens a new task definition named from number M001; the saved
     * definition holds the monitor task class, and its params carry monitornumber. The returned
     * SCH2 and its description fill sheduleplanid and exceplan. An existing plan, SCH1, opens by
     * its own pkId.
     */
    @Test
    void schedulePlanOpensForANewTaskAndKeepsThePlanChosen() {
        JSONObject result = scheme("PbdMonitorSchemeScheduleEdit", SCHEME + ", \"sheduleplanid\": \"GONE\"", """
                {"click": "exceplan"}, {"closed": "newshedule", "returnEntity": "sch_schedule", "returnData": {"id": "SCH2", "txtdesc": "every day"}}""");
        assertEquals("风险管控方案的调度计划已被删除，请重新设置调度计划。", record(result, 1, "notification").getString("text"));
        JSONObject params = record(result, 1, "showForm").getJSONObject("params");
        assertEquals("pbd_monitor_scheme_M001", params.getString("tasknumber"));
        assertEquals("{\"monitornumber\":\"M001\"}", params.getString("paramjsonstr"));
        JSONObject task = result.getJSONObject("store").getJSONObject("saved").getJSONArray("sch_taskdefine").getJSONObject(0);
        assertEquals("kd.scm.pbd.business.monitor.service.PbdMonitorExeTask", task.getString("classname"));
        assertEquals(task.getString("id"), params.getString("taskdefineid"));
        assertEquals("SCH2", result.getJSONObject("data").getString("sheduleplanid"));
        assertEquals("every day", result.getJSONObject("data").getString("exceplan"));
        JSONObject kept = scheme("PbdMonitorSchemeScheduleEdit", SCHEME + ", \"sheduleplanid\": \"SCH1\"", "{\"click\": \"exceplan\"}");
        assertEquals("SCH1", record(kept, 1, "showForm").getJSONObject("params").getString("pkId"));
    }

    /**
     * The picker opens with new_warn_schedule and a positive scheme id although the scheme is
     * unsaved. W9 is not in warn_schedule, so it is dropped; W1 exists, so its id and name are
     * kept.
     */
    @Test
    void warningScheduleIsTakenOnlyWhenItExists() {
        JSONObject result = scheme("PbdMonitorSchemeScheduleEdit", SCHEME, """
                {"click": "warnschedulename"}, {"closed": "ccb_warnschedulename", "returnData": {"id": "W9", "name": "Gone"}},
                {"closed": "ccb_warnschedulename", "returnData": {"id": "W1", "name": "Daily"}}""");
        JSONObject params = record(result, 1, "showForm").getJSONObject("params");
        assertEquals("new_warn_schedule", params.getString("warnScheduleId"));
        assertTrue(params.getLongValue("monitorSchemeId") > 0);
        assertEquals("W1", result.getJSONObject("data").getString("warnscheduleid"));
        assertEquals("Daily", result.getJSONObject("data").getString("warnschedulename"));
    }

    /**
     * Row 1's lower bound is set to 60. Raising it to 120 brings a confirm at step 2, because it
     * must stay below the row above; then 60 is set again. Row 2's upper bound becomes 90, step 5
     * offers grades 51 to 53, row 2 is deleted and a row is added. Each remaining upper bound
     * equals the lower bound of the row above: row 0 tops at 999999999, row 1 runs 90 to 100, and
     * the new row 2 tops at 90.
     */
    @Test
    void scoreBandsChainFromTheTopBand() {
        JSONObject result = run("{\"form\": \"pbd_risklevelscore\", \"plugins\": [\"kd.scm.pbd.formplugin.edit.PbdRiskLevelScoreEdit\"],"
                + STORE + ", \"data\": {\"entryentity\": [{}]}, \"actions\": [" + """
                {"set": "valuefrom", "value": 60, "row": 1}, {"set": "valuefrom", "value": 120, "row": 1}, {"set": "valuefrom", "value": 60, "row": 1},
                {"set": "valueto", "value": 90, "row": 2}, {"f7": "risklevel", "row": 1},
                {"selectRows": "entryentity", "rows": [2]}, {"operate": "deleteentry"}, {"operate": "newentry"}]}""");
        List<Object> rows = result.getJSONObject("data").getJSONArray("entryentity");
        assertEquals(3, rows.size());
        assertEquals(2316895347231807488L, ((JSONObject) rows.get(0)).getLongValue("risklevel"));
        assertEquals("当前行的“得分（>=）”必须小于上一行，请修改。", record(result, 2, "confirm").getString("text"));
        assertEquals(List.of(51L, 52L, 53L), f7Rows(result, 5));
        assertEquals(999999999, ((JSONObject) rows.get(0)).getIntValue("valueto"));
        assertEquals(90, ((JSONObject) rows.get(1)).getIntValue("valuefrom"));
        assertEquals(100, ((JSONObject) rows.get(1)).getIntValue("valueto"));
        assertEquals(90, ((JSONObject) rows.get(2)).getIntValue("valueto"));
    }

    /**
     * Opened from a monitor with bill 91, the filter is built on pm_order. Clicking filterpage
     * opens pbd_controlcondition, the parameter page of the control type given as group. The
     * returned text becomes filterpagenew_tag, and save keeps defaultclass and the filter grid
     * too. Clearing billentity clears operationfield.
     */
    @Test
    void controlSchemeFromAMonitorSchemeBuildsTheBillsFilterAndOpensItsParameterPage() {
        JSONObject result = form("pbd_scheme", "edit.SrmControlSchemeEditPlugIn",
                "\"isfrommonitor\": \"true\", \"group\": 2265376663133119488, \"billentity\": 91, \"defaultclass\": \"kd.demo.Control\"", "", """
                {"filterGrid": "filtergrid", "condition": {"filterRow": [{"fieldName": "amount", "compareType": ">", "value": [{"value": 5}]}]}},
                {"click": "filterpage"}, {"closed": "filterpage", "returnData": "{\\"filterRow\\": []}"}, {"operate": "save"},
                {"set": "billentity", "value": null}""");
        assertEquals("pm_order", record(result, 0, "filterEntity").getString("entityNumber"));
        assertEquals("pbd_controlcondition", record(result, 2, "showForm").getString("formId"));
        JSONObject saved = result.getJSONObject("store").getJSONObject("saved").getJSONArray("pbd_scheme").getJSONObject(0);
        assertEquals("kd.demo.Control", saved.getString("defaultclass"));
        assertEquals("{\"filterRow\": []}", saved.getString("filterpagenew_tag"));
        assertTrue(saved.getString("filtergridtext_tag").contains("amount"));
        assertNull(result.getJSONObject("data").get("operationfield"));
        // The page text is 2012 characters, 2000 x's plus 12 of wrapper, and reopening scheme 93
        // in edit shows only 1900 of them in filterpage.
        String page = "{\"note\": \"" + "x".repeat(2000) + "\"}";
        JSONObject reopened = run("{\"form\": \"pbd_scheme\", \"plugins\": [\"kd.scm.pbd.formplugin.edit.SrmControlSchemeEditPlugIn\"], \"kind\": \"bill\","
                + " \"status\": \"EDIT\", \"pkId\": 93, \"store\": {\"pbd_scheme\": [{\"id\": 93, \"filterpagenew_tag\": " + JSON.toJSONString(page) + "}]}}");
        assertEquals(1900, reopened.getJSONObject("data").getString("filterpage").length());
    }

    /**
     * The dialog builds its filter on pbd_monitor_result, and btnok returns the filter, which
     * holds field score, then closes.
     */
    @Test
    void controlConditionDialogReturnsTheConditionOnMonitorResults() {
        JSONObject result = run("{\"form\": \"pbd_controlcondition\", \"plugins\": [\"kd.scm.pbd.formplugin.PbdControlConditionPlugIn\"],"
                + " \"params\": {\"filterpage\": \"{\\\"filterRow\\\": [{\\\"fieldName\\\": \\\"score\\\", \\\"compareType\\\": \\\"<\\\"}]}\"},"
                + " \"actions\": [{\"click\": \"btnok\"}]}");
        assertEquals("pbd_monitor_result", record(result, 0, "filterEntity").getString("entityNumber"));
        assertTrue(record(result, 1, "returnData").getString("data").contains("score"));
        assertTrue(record(result, 1, "close") != null);
    }

    /**
     * The parameter is encoded twice so that it sits in the raw script as a JSON string holding
     * the object's text. viewdetail opens result 95, and ignore saves a result whose
     * ctrlresult_tag has ctrl false, then closes.
     */
    @Test
    void controlPopupShowsTheResultAndIgnoreClearsItsControl() {
        String ctrl = JSON.toJSONString(JSON.toJSONString(JSON.parseObject("{\"resultId\": 95, \"ctrl\": true, \"content\": \"High risk\"}")));
        JSONObject result = run("{\"form\": \"pbd_monitorresctrl\", \"plugins\": [\"kd.scm.pbd.formplugin.PbdMonitorResCtrlPlugin\"]," + STORE
                + ", \"params\": {\"ctrlresult\": " + ctrl + "}, \"actions\": [{\"operate\": \"viewdetail\"}, {\"operate\": \"ignore\"}]}");
        assertEquals("High risk", result.getJSONObject("data").getString("content"));
        assertEquals(95L, record(result, 1, "showForm").getJSONObject("params").getLongValue("monitorResultId"));
        JSONObject saved = result.getJSONObject("store").getJSONObject("saved").getJSONArray("pbd_monitor_result").getJSONObject(0);
        assertFalse(JSON.parseObject(saved.getString("ctrlresult_tag")).getBooleanValue("ctrl"));
        assertTrue(record(result, 2, "close") != null);
    }
}
