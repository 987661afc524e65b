/*
 * Runs the link-mode parameter dialog and the BOTP-mode parameter dialog through scripts over two
 * entity objects. Each case checks the items the dialog puts into its entry and link-field combos
 * and the parameter JSON it returns on OK. combo() reads a combo's captions from the last fill of
 * a step, and the returned parameter sits as JSON text under the returnData record's data key, so
 * it is parsed again. Step 0 is the open and the n-th action is step n.
 */
package kd.scm.pbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.ScriptTest;

/** The bill link and conversion parameter dialogs. */
class BillRelationPluginsTest extends ScriptTest {

    /**
     * A store fragment spliced into each script with formatted(); both entity objects have an id
     * equal to their number.
     */
    private static final String ENTITIES = """
            "store": {"bos_entityobject": [{"id": "pm_purapplybill", "number": "pm_purapplybill"},
                                           {"id": "pm_purorderbill", "number": "pm_purorderbill"}]}""";

    /** The captions of the last items given to a combo. */
    private static List<String> combo(JSONObject result, int step, String key) {
        // Keeps only the given step's comboItems records for one combo key. When a step fills the
        // same combo more than once, only the last fill counts; a step that never fills it makes
        // get fail with IndexOutOfBoundsException.
        List<JSONObject> given = records(result, step, "comboItems").stream().filter(r -> key.equals(r.getString("key"))).collect(Collectors.toList());
        // Each caption has the form name(key), for example "Lines:Material(material)" for an entry
        // field, whose name is prefixed with its entry's name.
        return given.get(given.size() - 1).getJSONArray("items").stream().map(item -> ((JSONObject) item).getString("caption")).collect(Collectors.toList());
    }

    @Test
    void linkDialogListsEntriesAndLinkFieldsThenReturnsTheParam() {
        // Source and target come in as parameters, so all three combos are filled at step 0: the
        // source entry combo lists the head entity and its billentry, and the origin link fields
        // list head fields before entry fields. The btnok click is step 4, where both the
        // returnData and the close records are checked.
        JSONObject result = run("""
                {"form": "pbd_billrelationparam", "plugins": ["kd.scm.pbd.formplugin.billrelation.PbdBillRelationModeParamPlugin"],
                 "params": {"sourceentity": "pm_purapplybill", "targetentity": "pm_purorderbill"}, %s,
                 "actions": [{"set": "originlinkfiledkey", "value": "billno"}, {"set": "targetlinkfiledkey", "value": "srcbillno"},
                             {"set": "sourceentry", "value": "billentry"}, {"click": "btnok"}]}""".formatted(ENTITIES));
        assertEquals(List.of("Apply(pm_purapplybill)", "Lines(billentry)"), combo(result, 0, "sourceentry"));
        assertEquals(List.of("Apply(id)", "No.(billno)", "Org(org)", "Lines:Material(material)", "Lines:note(note)"),
                combo(result, 0, "originlinkfiledkey"));
        assertEquals(List.of("Order(id)", "Source no.(srcbillno)", "supplier(supplier)"), combo(result, 0, "targetlinkfiledkey"));
        // The JSON keys keep the "Filed" spelling used by the dialog, so a lookup with "Field"
        // would return null.
        JSONObject param = JSON.parseObject(record(result, 4, "returnData").getString("data"));
        assertEquals("pm_purapplybill", param.getString("sourceEntity"));
        assertEquals("pm_purorderbill", param.getString("targetEntity"));
        assertEquals("billno", param.getString("originLinkFiledKey"));
        assertEquals("srcbillno", param.getString("targetLinkFiledKey"));
        assertEquals("billentry", param.getString("sourceEntry"));
        assertNotNull(record(result, 4, "close"));
    }

    @Test
    void linkDialogLoadsAGivenConfigAndLeavesUnsetKeysOut() {
        // The linkconfigstring config names pm_purorderbill as source, so step 0 lists that
        // entity's entries. Setting the source to pm_purapplybill at step 1 refills the origin
        // link fields. The returned parameter has the new source, keeps targetEntry from the
        // config, and has no originLinkFiledKey because none was ever set.
        JSONObject result = run("""
                {"form": "pbd_billrelationparam", "plugins": ["kd.scm.pbd.formplugin.billrelation.PbdBillRelationModeParamPlugin"],
                 "params": {"linkconfigstring": "{\\"sourceEntity\\": \\"pm_purorderbill\\", \\"targetEntity\\": \\"pm_purapplybill\\", \\"targetEntry\\": \\"billentry\\"}"},
                 %s, "actions": [{"set": "sourceentity", "value": "pm_purapplybill"}, {"click": "btnok"}]}""".formatted(ENTITIES));
        assertEquals(List.of("Order(pm_purorderbill)", "orderentry(orderentry)"), combo(result, 0, "sourceentry"));
        assertEquals(List.of("Apply(id)", "No.(billno)", "Org(org)", "Lines:Material(material)", "Lines:note(note)"),
                combo(result, 1, "originlinkfiledkey"));
        JSONObject param = JSON.parseObject(record(result, 2, "returnData").getString("data"));
        assertEquals("pm_purapplybill", param.getString("sourceEntity"));
        assertEquals("billentry", param.getString("targetEntry"));
        assertNull(param.get("originLinkFiledKey"));
        // With no parameters at all, setting the source still fills its link-field combo at step
        // 1, and OK at step 2 returns that source.
        result = run("""
                {"form": "pbd_billrelationparam", "plugins": ["kd.scm.pbd.formplugin.billrelation.PbdBillRelationModeParamPlugin"],
                 %s, "actions": [{"set": "sourceentity", "value": "pm_purapplybill"}, {"click": "btnok"}]}""".formatted(ENTITIES));
        assertEquals("No.(billno)", combo(result, 1, "originlinkfiledkey").get(1));
        assertEquals("pm_purapplybill", JSON.parseObject(record(result, 2, "returnData").getString("data")).getString("sourceEntity"));
    }

    @Test
    void definingALinkClearsTheCurrentRowsConfig() {
        // Two target entry rows are preloaded. Step 1 focuses row 1, and setting definelink at
        // step 2 clears executelinkconfig on that row only, while row 0 keeps "a".
        JSONObject result = run("""
                {"form": "pbd_billrelationparam", "plugins": ["kd.scm.pbd.formplugin.billrelation.PbdBillRelationModeParamPlugin"],
                 "params": {"sourceentity": "pm_purapplybill", "targetentity": "pm_purorderbill"}, %s,
                 "data": {"targetentryentity": [{"executelinkconfig": "a"}, {"executelinkconfig": "b"}]},
                 "actions": [{"rowClick": "targetentryentity", "row": 1}, {"set": "definelink", "value": true}]}""".formatted(ENTITIES));
        List<Object> configs = result.getJSONObject("data").getJSONArray("targetentryentity").stream()
                .map(row -> ((JSONObject) row).get("executelinkconfig")).collect(Collectors.toList());
        // Arrays.asList is used because List.of rejects the null element.
        assertEquals(java.util.Arrays.asList("a", null), configs);
    }

    @Test
    void botpDialogListsEntriesAndReturnsTheParam() {
        // The BOTP dialog reads executeSourceEntity, executeTargetEntity and sourceEntry from its
        // config and fills both entry combos at step 0. Step 1 sets the target entry, btncancel at
        // step 2 returns nothing, and btnok at step 3 returns the config merged with that choice.
        JSONObject result = run("""
                {"form": "pbd_botpparam", "plugins": ["kd.scm.pbd.formplugin.billrelation.PbdBotpModeParamPlugin"],
                 "params": {"linkconfigstring": "{\\"executeSourceEntity\\": \\"pm_purapplybill\\", \\"executeTargetEntity\\": \\"pm_purorderbill\\", \\"sourceEntry\\": \\"billentry\\"}"},
                 %s, "actions": [{"set": "targetentry", "value": "orderentry"}, {"click": "btncancel"}, {"click": "btnok"}]}""".formatted(ENTITIES));
        assertEquals(List.of("Apply(pm_purapplybill)", "Lines(billentry)"), combo(result, 0, "sourceentry"));
        assertEquals(List.of("Order(pm_purorderbill)", "orderentry(orderentry)"), combo(result, 0, "targetentry"));
        assertNull(record(result, 2, "returnData"));
        JSONObject param = JSON.parseObject(record(result, 3, "returnData").getString("data"));
        assertEquals("pm_purapplybill", param.getString("executeSourceEntity"));
        assertEquals("pm_purorderbill", param.getString("executeTargetEntity"));
        assertEquals("billentry", param.getString("sourceEntry"));
        assertEquals("orderentry", param.getString("targetEntry"));
        // Without a config, setting sourceentity comes back as executeSourceEntity.
        result = run("""
                {"form": "pbd_botpparam", "plugins": ["kd.scm.pbd.formplugin.billrelation.PbdBotpModeParamPlugin"],
                 %s, "actions": [{"set": "sourceentity", "value": "pm_purapplybill"}, {"click": "btnok"}]}""".formatted(ENTITIES));
        assertEquals("pm_purapplybill", JSON.parseObject(record(result, 2, "returnData").getString("data")).getString("executeSourceEntity"));
    }
}
