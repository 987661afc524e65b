/*
 * Checks the data-handling work through the script host. The first test runs the failure-log task
 * over a small store and reads back which logs were saved again. The other tests open the
 * running-task progress form over the shared RUNNING fragment, then replay progress ticks and the
 * skip and retry operations. They check the grid, the button visibility at each step and the
 * handle result that ends up saved. Step 0 is the form opening, and each action takes the next
 * step index.
 */
package kd.scm.pbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.ScriptTest;

/** The data-handling task and its progress form. */
class DataHandlePluginsTest extends ScriptTest {

    @Test
    void failTaskRunsFailedLogsAgainAndSkipsUnreadableOnes() {
        // Only ids 1 and 3 are failure logs in the fail state with parseable params. Id 2's params
        // are not JSON, id 4 already succeeded and id 5 has another log type, so none of these
        // three is rerun.
        JSONObject result = run("""
                {"plugins": ["kd.scm.pbd.formplugin.task.ScDataHandleFailTask"], "kind": "task",
                 "store": {"pbd_scdatahandlefail": [
                   {"id": 3, "logtype": "faillog", "state": "fail", "params_tag": "{}", "config_tag": "{}"},
                   {"id": 1, "logtype": "faillog", "state": "fail", "params_tag": "{\\"a\\": 1}", "config_tag": "{}"},
                   {"id": 2, "logtype": "faillog", "state": "fail", "params_tag": "not json", "config_tag": "{}"},
                   {"id": 4, "logtype": "faillog", "state": "success", "params_tag": "{}", "config_tag": "{}"},
                   {"id": 5, "logtype": "log", "state": "fail", "params_tag": "{}", "config_tag": "{}"}]}}""");
        List<Object> rerun = result.getJSONObject("store").getJSONObject("saved").getJSONArray("pbd_scdatahandlefail").stream()
                .map(row -> ((JSONObject) row).get("id")).collect(Collectors.toList());
        // The saved rows come out in ascending id order, even though id 3 is stored before id 1.
        assertEquals(List.of(1L, 3L), rerun);
    }

    /**
     * Source bill 900 has two handle results, and result 1 is the newer by createtime. Config 5
     * orders the tasks by subsort, so 11 comes before 12. The third task is marked invalid there,
     * and task 14 is valid but not displayed.
     */
    private static final String RUNNING = """
            "form": "pbd_datahandlerunning", "plugins": ["kd.scm.pbd.formplugin.edit.PdbDataHandleTaskRunningEdit"],
            "parent": {"form": "srm_supplierreg", "kind": "list"},
            "store": {"pbd_datahandletask": [{"id": 11, "name": "Create", "classname": "a.Create", "isdisplay": true},
                        {"id": 12, "name": "Bank", "classname": "a.Bank", "isdisplay": true, "canskip": true},
                        {"id": 1305731912609879040, "name": "Exam", "classname": "a.Exam", "isdisplay": true},
                        {"id": 14, "name": "Log", "classname": "a.Log", "isdisplay": false}],
                      "pbd_schandleresult": [
                        {"id": 1, "sourcebillid": "900", "sourcebilltype": "srm_supplierreg", "createtime": "2024-01-02 10:00:00", "status": "3",
                         "entryentity": [{"subtask": 11, "substatus": "4"}, {"subtask": 12, "substatus": "3", "detail": "no bank"},
                                         {"subtask": 1305731912609879040, "substatus": "1"}, {"subtask": 14, "substatus": "1"}]},
                        {"id": 2, "sourcebillid": "900", "sourcebilltype": "srm_supplierreg", "createtime": "2024-01-01 10:00:00", "status": "4",
                         "entryentity": [{"subtask": 11, "substatus": "4"}]}],
                      "srm_supplierreg": [{"id": 900, "toexam": false}],
                      "pbd_srmdatasetting": [{"id": 5, "entryentity": [{"subsort": 2, "valid": true, "task": 12}, {"subsort": 1, "valid": true, "task": 11},
                         {"subsort": 3, "valid": false, "task": 1305731912609879040}, {"subsort": 4, "valid": true, "task": 14}]}]}""";

    /** Each grid row as subtask id:status. */
    private static List<String> grid(JSONObject data) {
        // The subtask is read with get rather than getString, so numeric ids print as numbers.
        return data.getJSONArray("entryentity").stream().map(JSONObject.class::cast)
                .map(row -> row.get("subtask") + ":" + row.getString("substatus")).collect(Collectors.toList());
    }

    /**
     * Gathers the keys of every visibility record at one step that sets the given value, in record
     * order.
     */
    private static List<Object> visible(JSONObject result, int step, boolean value) {
        return records(result, step, "visible").stream().filter(r -> r.getBooleanValue("value") == value)
                .flatMap(r -> r.getJSONArray("keys").stream()).collect(Collectors.toList());
    }

    @Test
    void runningTaskShowsTheNewestResultAndSkipsTheFailedSubtask() {
        // The actions are a progress tick at step 1, skip at step 2 and a second tick at step 3.
        JSONObject result = run("""
                {%s, "params": {"abstractdatahandleargs": {"sourceBillId": "900", "sourceBillType": "srm_supplierreg", "taskConfigId": 5}},
                 "actions": [{"progress": "progressbarap"}, {"operate": "skip"}, {"progress": "progressbarap"}]}""".formatted(RUNNING));
        // On opening, the newest result has failed on skippable subtask 12. The bar and back
        // button are hidden, while retry, close and skip are shown.
        assertEquals(List.of("progressbarap", "bar_back"), visible(result, 0, false));
        assertEquals(List.of("bar_retry", "bar_close", "bar_skip"), visible(result, 0, true));
        assertEquals(1, records(result, 0, "progressStart").size());
        // The first tick stops the progress bar, and after the skip at step 2 only the back button
        // is shown again.
        assertEquals(1, records(result, 1, "progressStop").size());
        assertEquals(List.of("bar_back"), visible(result, 2, true));
        assertEquals(0, records(result, 3, "progressStop").size());
        // The grid lists only the displayed, valid subtasks, and 12 moves to 5 after the skip. The
        // saved result keeps all four rows, puts the next subtask at 2 and sets the bill status to
        // 2.
        assertEquals(List.of("11:4", "12:5"), grid(result.getJSONObject("data")));
        JSONObject saved = result.getJSONObject("store").getJSONObject("saved").getJSONArray("pbd_schandleresult").getJSONObject(0);
        assertEquals("2", saved.getString("status"));
        assertEquals(List.of("11:4", "12:5", "1305731912609879040:2", "14:1"), grid(saved));
        // a grid already holding more rows than the result shows is cut to the result's rows
        JSONObject longer = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> run("""
                {%s, "params": {"abstractdatahandleargs": {"sourceBillId": "900", "taskConfigId": 5}},
                 "data": {"entryentity": [{"subtask": 11}, {"subtask": 12}, {"subtask": 1305731912609879040}]}}""".formatted(RUNNING)));
        assertEquals(List.of("11:4", "12:3"), grid(longer.getJSONObject("data")));
    }

    @Test
    void runningTaskRetriesTheFailedSubtask() {
        // Setting toexam true on the source bill makes the third task appear in the grid even
        // though the config marks it invalid.
        JSONObject result = run("""
                {%s, "params": {"abstractdatahandleargs": {"sourceBillId": "900", "taskConfigId": 5}}, "actions": [{"operate": "retry"}]}"""
                .formatted(RUNNING.replace("\"toexam\": false", "\"toexam\": true")));
        // Retry sets subtask 12 to 2 and leaves the later subtask at 1, and the progress bar
        // starts at step 1.
        assertEquals(List.of("11:4", "12:2", "1305731912609879040:1"), grid(result.getJSONObject("data")));
        JSONObject saved = result.getJSONObject("store").getJSONObject("saved").getJSONArray("pbd_schandleresult").getJSONObject(0);
        assertEquals("2", saved.getString("status"));
        assertEquals(List.of("11:4", "12:2", "1305731912609879040:1", "14:1"), grid(saved));
        assertEquals(1, records(result, 1, "progressStart").size());
    }

    @Test
    void runningTaskWithoutResultListsThePlannedSubtasksOrTipsWithoutConfig() {
        // Bill 901 has no handle result, so the grid is planned from config 5. That gives 11
        // (subsort 1) then 12 (subsort 2), each at status 1, and every button stays hidden.
        JSONObject planned = run("""
                {%s, "params": {"abstractdatahandleargs": {"sourceBillId": "901", "taskConfigId": 5}}, "actions": [{"progress": "progressbarap"}]}"""
                .formatted(RUNNING));
        assertEquals(List.of("11:1", "12:1"), grid(planned.getJSONObject("data")));
        assertEquals(List.of("progressbarap", "bar_retry", "bar_skip", "bar_close"), visible(planned, 0, false));
        assertEquals(0, records(planned, 1, "progressStop").size());

        // With config id 0 and no result, a tip is shown, only close stays visible, and the
        // prefilled row is cleared from the grid.
        JSONObject none = run("""
                {%s, "params": {"abstractdatahandleargs": {"sourceBillId": "901", "taskConfigId": 0}},
                 "data": {"entryentity": [{"substatus": "1"}]}}""".formatted(RUNNING));
        assertEquals("源单不存在相应业务的任务记录。", record(none, 0, "notification").getString("text"));
        assertEquals(List.of("bar_close"), visible(none, 0, true));
        assertEquals(List.of(), grid(none.getJSONObject("data")));
    }
}
