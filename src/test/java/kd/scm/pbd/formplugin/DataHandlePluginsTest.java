package kd.scm.pbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.ScriptTest;

/** The data-handling task and its progress form. */
class DataHandlePluginsTest extends ScriptTest {

    @Test
    void failTaskRunsFailedLogsAgainAndSkipsUnreadableOnes() {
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
        assertEquals(List.of(1L, 3L), rerun);
    }
}
