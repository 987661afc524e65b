/*
 * Drives the SRM init guide form through the ScriptTest harness. Each case fills GUIDE's two
 * slots, runs the script and asserts on three things: the card grids in data, the rows written
 * under store.saved, and the records of each step. Step 0 is the form load, and each action in the
 * list takes the next step index. The store holds one scheme (1000) whose later step groups become
 * cards, three to-do configs and one app entry that decorates a card.
 */
package kd.scm.pbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.ScriptTest;

/** The SRM init guide: the connected system's steps as cards; OK enables schemes, steps and to-dos. */
class SrmInitGuideTest extends ScriptTest {

    /**
     * The first %s is spliced after the bos_devportal_bizapp array, so it must be empty or start
     * with a comma. The second %s is the actions array. Scheme 1000 starts disabled while 2000 and
     * 3000 start enabled, which lets the saved enable flags show which scheme OK picks.
     */
    private static final String GUIDE = """
            {"form": "srm_initguide", "plugins": ["kd.scm.pbd.formplugin.SrmInitGuideFormPlugin"], "data": {"selectsys": "constellation"},
             "store": {"imic_initialscheme": [{"id": 1000, "enable": "0", "itemgroup": [
                           {"id": 1001, "seq": 1, "stepname": "start", "imic_initentry_items": [{"id": 1, "itemenabled": true}]},
                           {"id": 1002, "seq": 2, "stepname": "sourcing", "imic_initentry_items": [{"id": 2, "itemenabled": false}, {"id": 3, "itemenabled": true}]},
                           {"id": 1006, "seq": 3, "stepname": "purchase", "imic_initentry_items": [{"id": 4, "itemenabled": false}]}]},
                           {"id": 2000, "enable": "1"}, {"id": 3000, "enable": "1"}],
                       "pbd_todoconfig": [{"id": 1762373750155645952, "enable": "0"}, {"id": 1757168275948573696, "enable": "0"},
                                          {"id": 1766789704792932352, "enable": "0"}],
                       "bos_devportal_bizapp": [{"id": 1, "number": "src", "image": "/icons/src.png", "description": "Sourcing"}]%s},
             "actions": %s}""";

    @Test
    void guideShowsTheStepsAndOkEnablesWhatIsChosen() {
        // Actions are a click on row 1 and then OK, so OK's records sit at step 2. The start group
        // (seq 1) gets no card, which leaves sourcing and purchase as rows 0 and 1.
        JSONObject result = run(String.format(GUIDE, "", "[{\"rowClick\": \"entryentity\", \"row\": 1}, {\"operate\": \"ok\"}]"));
        JSONArray cards = result.getJSONObject("data").getJSONArray("entryentity");
        assertEquals(List.of("sourcing", "purchase"), cards.stream().map(card -> ((JSONObject) card).getString("name")).collect(Collectors.toList()));
        assertEquals("http://localhost:8080/ierp/icons/src.png", cards.getJSONObject(0).getString("modelimg"));
        assertEquals("Sourcing", cards.getJSONObject(0).getString("remark"));
        // Step 0 holds the load records, so row 0 (sourcing) is already selected before any click.
        assertEquals(List.of(0), record(result, 0, "selectRows").getJSONArray("rows"));
        // Sourcing is ticked from load, and the click on row 1 ticks purchase, so both cards end
        // true.
        assertEquals(List.of(true, true), cards.stream().map(card -> ((JSONObject) card).getBoolean("enable")).collect(Collectors.toList()));
        JSONObject saved = result.getJSONObject("store").getJSONObject("saved");
        // Scheme 1000 is the only row with an itemgroup, so it is saved third, enabled, while the
        // other two schemes are saved disabled.
        assertEquals(List.of("0", "0", "1"), saved.getJSONArray("imic_initialscheme").stream()
                .map(scheme -> ((JSONObject) scheme).getString("enable")).collect(Collectors.toList()));
        // Item 4 of the purchase group was stored false and is saved true once its card is ticked.
        assertEquals(true, saved.getJSONArray("imic_initialscheme").getJSONObject(2).getJSONArray("itemgroup").getJSONObject(2)
                .getJSONArray("imic_initentry_items").getJSONObject(0).getBoolean("itemenabled"));
        // All three to-do configs go from "0" to "1" on OK.
        assertEquals(List.of("1", "1", "1"), saved.getJSONArray("pbd_todoconfig").stream()
                .map(config -> ((JSONObject) config).getString("enable")).collect(Collectors.toList()));
        JSONObject shown = record(result, 2, "showForm");
        assertEquals("imic_initguide", shown.getString("formId"));
        assertEquals("pbd", shown.getJSONObject("params").getString("initAppId"));
    }

    @Test
    void untickingACardTurnsItsStepsOffAndTheParentPageOpensTheGuide() {
        // The replace inserts a bos_portal parent ahead of "data", so the guide is opened in the
        // parent view rather than by the form itself.
        JSONObject result = run(String.format(GUIDE, "", "[{\"rowClick\": \"entryentity\", \"row\": 0}, {\"operate\": \"ok\"}]")
                .replace("\"data\":", "\"parent\": {\"form\": \"bos_portal\"}, \"data\":"));
        assertEquals(false, result.getJSONObject("data").getJSONArray("entryentity").getJSONObject(0).getBoolean("enable"));
        // Clicking row 0 unticks sourcing, and purchase was never ticked. OK therefore prints one
        // disable call listing both groups, 1002 and 1006.
        assertEquals("invokeBizService imsc.imic.itemsEnable.stepsDisEnable [[1002, 1006]]", result.getJSONArray("steps").getJSONObject(2).getJSONArray("printed").getString(0));
        assertEquals("parent", record(result, 2, "showForm").getString("view"));
        assertEquals("imic_initguide", record(result, 2, "showForm").getString("formId"));
        // After handing the guide to the parent, OK closes the form with checkDataChange true.
        assertEquals(true, record(result, 2, "close").getBoolean("checkDataChange"));
    }

    @Test
    void guideFollowsTheDefaultChannelAndTheChosenSystem() {
        // The first slot adds a default data channel whose joint channel type is kdcloudxk. The
        // only action is a click on row 1 of the system grid entryentity1.
        JSONObject result = run(String.format(GUIDE,
                ", \"sc_datachannel\": [{\"id\": 1, \"isdefault\": true, \"jointchanneltype\": {\"id\": 5, \"number\": \"kdcloudxk\"}}]",
                "[{\"rowClick\": \"entryentity1\", \"row\": 1}]"));
        // The channel overrides the stored selectsys of "constellation". The system grid lists
        // three rows, and the step card grid ends empty.
        assertEquals("kdeascloud", result.getJSONObject("data").getString("selectsys"));
        assertEquals(3, result.getJSONObject("data").getJSONArray("entryentity1").size());
        assertEquals(0, result.getJSONObject("data").getJSONArray("entryentity").size());
    }
}
