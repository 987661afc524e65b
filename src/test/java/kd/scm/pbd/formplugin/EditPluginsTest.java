/*
 * Drives four edit form plugins through scripted runs and checks the form data, the recorded
 * client effects and the returned data. Each test builds a JSON script naming the form, its
 * plugin, page params, optional store rows and actions, and passes it to the inherited run. The
 * assertions read records by step index: step 0 is the opening, and each later index belongs to
 * one action in order. The risk-control test shows this, with the save at step 1 and the callback
 * at step 2.
 */
package kd.scm.pbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.ScriptTest;

/** The edit forms: warning schedule, risk control, address match status and page params. */
class EditPluginsTest extends ScriptTest {

    /**
     * The %s sits inside the store object right after warn_earlywarn. An empty string leaves two
     * tables, and a string starting with a comma adds a third. The two actions become steps 1 and
     * 2.
     */
    private static final String WARN_SCHEDULE = """
            {"form": "warn_schedule", "plugins": ["kd.scm.pbd.formplugin.PbdWarnScheduleEditPlugin"], "kind": "bill",
             "params": {"monitorSchemeNumber": "M01", "warnScheduleId": "7"},
             "store": {"bos_devportal_bizapp": [{"id": "181/2AWNX/C6", "name": "pbd"}],
                       "warn_earlywarn": [{"id": 2405964974238211072, "name": "risk"}] %s},
             "actions": [{"clientCallBack": "setEarlyWarn"}, {"close": true}]}""";

    @Test
    void newWarnScheduleGetsDefaultsAndEarlyWarnOnCallBack() {
        // No warn_schedule row exists here, so the schedule opens as new. The number and name get
        // the monitorSchemeNumber suffix M01, biz_app comes from the single bos_devportal_bizapp
        // row, and early_warn comes from the warn_earlywarn row.
        JSONObject result = run(String.format(WARN_SCHEDULE, ""));
        JSONObject data = result.getJSONObject("data");
        assertEquals("monitor_warn_sch_M01", data.getString("number"));
        assertEquals("风险监控预警方案_M01", data.getString("name"));
        assertEquals("181/2AWNX/C6", data.getString("biz_app"));
        assertEquals("day", data.getString("period_type"));
        assertEquals(2405964974238211072L, data.getLongValue("early_warn"));
        assertEquals("setEarlyWarn", record(result, 0, "clientCallBack").getString("name"));
        assertEquals(List.of("early_warn", "number"), record(result, 0, "enable").getJSONArray("keys"));
        // The close action is step 2. The data it hands back still carries id 0, so nothing was
        // stored under an id during the run.
        JSONObject returned = record(result, 2, "returnData").getJSONObject("data");
        assertEquals("风险监控预警方案_M01", returned.getString("name"));
        assertEquals(0L, returned.getLongValue("id"));
    }

    @Test
    void existingWarnScheduleKeepsItsValues() {
        // A warn_schedule row whose id 7 matches the warnScheduleId param makes the form treat the
        // schedule as existing. It then sets no default number and sends no setEarlyWarn callback
        // at opening.
        JSONObject result = run(String.format(WARN_SCHEDULE, ", \"warn_schedule\": [{\"id\": 7}]"));
        assertNull(result.getJSONObject("data").get("number"));
        assertNull(record(result, 0, "clientCallBack"));
    }

    @Test
    void riskCtrlPrintsEachEvent() {
        JSONObject result = run("""
                {"form": "pbd_riskctrl", "plugins": ["kd.scm.pbd.formplugin.edit.PbdRiskCtrlEdit"],
                 "actions": [{"operate": "save"}, {"clientCallBack": "refresh"}]}""");
        // Each plugin event prints its own name, so the printed list of a step shows which events
        // that step fired. Binding happens at step 0, and both operation events happen at step 1.
        assertEquals(List.of("PbdRiskCtrlEdit.afterBindData"), result.getJSONArray("steps").getJSONObject(0).getJSONArray("printed"));
        assertEquals(List.of("PbdRiskCtrlEdit.beforeDoOperation", "PbdRiskCtrlEdit.afterDoOperation"),
                result.getJSONArray("steps").getJSONObject(1).getJSONArray("printed"));
        assertEquals(List.of("PbdRiskCtrlEdit.clientCallBack"), result.getJSONArray("steps").getJSONObject(2).getJSONArray("printed"));
    }

    @Test
    void addressMatchStatusShowsCountsAndReturnsLabelClick() {
        // The three counts arrive as numbers and come back at step 0 as text records in the order
        // sum, success, fail. The label click at step 1 both returns closeType labelClick and
        // closes the form.
        JSONObject result = run("""
                {"form": "pbd_emaladdressmatchstatus", "plugins": ["kd.scm.pbd.formplugin.edit.PbdEmalAddressMatchStatusEdit"],
                 "params": {"sumCnt": 10, "successCnt": 8, "failCnt": 2}, "actions": [{"click": "findfailureitems"}]}""");
        List<JSONObject> texts = records(result, 0, "text");
        assertEquals(List.of("10", "8", "2"), texts.stream().map(text -> text.getString("text")).toList());
        assertEquals("labelClick", record(result, 1, "returnData").getJSONObject("data").getString("closeType"));
        assertNotNull(record(result, 1, "close"));
    }

    @Test
    void pageParamsBecomeRowsAndReturnAsJson() {
        String script = """
                {"form": "pbd_todoconfig_pageparam", "plugins": ["kd.scm.pbd.formplugin.edit.PbdTodoConfigPageParamPlugin"],
                 "params": {"entrypageparams": %s}, "actions": [{"click": "btnok"}]}""";
        // The param is a JSON string holding an object with two keys, which gives two rows in
        // params. On btnok the rows are rebuilt into an object whose values are strings, so qty 3
        // returns as "3". data_desc repeats data_tag.
        JSONObject result = run(String.format(script, "\"{\\\"billno\\\":\\\"PO-1\\\",\\\"qty\\\":3}\""));
        assertEquals(2, result.getJSONObject("data").getJSONArray("params").size());
        JSONObject returned = record(result, 1, "returnData").getJSONObject("data");
        assertEquals(Map.of("billno", "PO-1", "qty", "3"), JSON.parseObject(returned.getString("data_tag")));
        assertEquals(returned.getString("data_tag"), returned.getString("data_desc"));

        // An empty entrypageparams string gives no rows, and the returned data_tag is a single
        // space rather than an empty string.
        JSONObject empty = run(String.format(script, "\"\""));
        assertEquals(" ", record(empty, 1, "returnData").getJSONObject("data").getString("data_tag"));
    }
}
