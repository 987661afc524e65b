package kd.bos.host;

import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/** Base of the tests that run a form through the runner: a script in, the recorded steps out. */
public abstract class ScriptTest {

    protected static JSONObject run(String script) {
        return Runner.run(script);
    }

    /** Runs a script whose form opens behind a licence check, starting with the events after preOpenForm. */
    protected static JSONObject runBehindLicence(String scriptText) {
        JSONObject script = JSON.parseObject(scriptText, Feature.OrderedField);
        return Runner.run(script, (view, data) -> {
            view.afterPreOpen(data);
            return true;
        });
    }

    /** The records of one type made in a step (0 is the opening). */
    protected static List<JSONObject> records(JSONObject result, int step, String type) {
        return result.getJSONArray("steps").getJSONObject(step).getJSONArray("records").stream()
                .map(JSONObject.class::cast).filter(record -> type.equals(record.getString("type"))).collect(Collectors.toList());
    }

    protected static JSONObject record(JSONObject result, int step, String type) {
        List<JSONObject> found = records(result, step, type);
        return found.isEmpty() ? null : found.get(0);
    }
}
