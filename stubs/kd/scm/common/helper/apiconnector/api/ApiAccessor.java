/*
 * Replacement for the maker's integration cloud connector. The integration cloud is a server that
 * can't be had: its triggers are the store's "isc_trigger" records (number), and each run is an
 * "isc_execution" record (number, trigger, state, success_count; state "S" when done).
 */
package kd.scm.common.helper.apiconnector.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.scm.common.ORMUtil;

public class ApiAccessor {

    /** Starts a run of the trigger: its execution number. */
    public static Map<String, Object> invokeTrigger(String triggerNumber, Map<String, Object> params) {
        if (Store.query("isc_trigger", new QFilter("number", "=", triggerNumber)).isEmpty()) {
            throw new KDBizException("no trigger " + triggerNumber);
        }
        DynamicObject execution = ORMUtil.newDynamicObject("isc_execution");
        execution.set("trigger", triggerNumber);
        execution.set("state", "R");
        execution.set("success_count", 0);
        execution.set("number", "EXE" + Store.save(execution));
        Store.save(execution);
        Map<String, Object> result = new HashMap<>();
        result.put("execution_number", execution.getString("number"));
        return result;
    }

    /** The state of a run: state and success_count. */
    public static Map<String, Object> invokeExecutionState(String executionNumber) {
        List<DynamicObject> found = Store.query("isc_execution", new QFilter("number", "=", executionNumber));
        if (found.isEmpty()) {
            throw new KDBizException("no execution " + executionNumber);
        }
        Map<String, Object> state = new HashMap<>();
        state.put("state", found.get(0).getString("state"));
        state.put("success_count", found.get(0).get("success_count"));
        return state;
    }
}
