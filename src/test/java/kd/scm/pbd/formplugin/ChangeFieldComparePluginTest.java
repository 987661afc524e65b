/*
 * Drives the supplier change compare dialog through the script host and checks what it records at
 * each step. Step 0 opens the form, and each later step index is one past its action's index. The
 * FORM fragment holds the form key, the plugin and the store, and each test splices it into its
 * own script together with the parent change bill and the actions. The "old" values come from the
 * parent change bill and the "new" values come from the stored supplier that the bill names.
 */
package kd.scm.pbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.ScriptTest;

/** The change compare dialog over a supplier change bill. */
class ChangeFieldComparePluginTest extends ScriptTest {

    /**
     * The fragment has no outer braces so that formatted can splice it into each script. Supplier
     * 7 differs from the parent bill in name, capital and group, and its group id 2 resolves to
     * "Plastics".
     */
    private static final String FORM = """
            "form": "pbd_changefieldcompare", "plugins": ["kd.scm.pbd.formplugin.PbdChangeFieldComparePlugin"],
            "store": {"test_suppliergroup": [{"id": 1, "name": "Metals"}, {"id": 2, "name": "Plastics"}],
                      "test_supplier": [{"id": 7, "number": "S-7", "name": "Acme Ltd", "regcapital": 1.005, "founded": "2020-05-01",
                                         "group": 2, "remark": "", "phone": "123"}]}""";

    @Test
    void listsOldAndNewValuesAndConfirmedUpdateWritesTheChangeBill() {
        // The confirmupdate operation at step 1 raises a confirmation. It is answered No at step 2
        // and then Yes at step 3, so the same callback is exercised twice.
        JSONObject result = run("""
                {%s, "parent": {"form": "test_supplierchange", "data": {"sourcebilltype": "test_supplier", "sourcebillid": 7,
                   "name": "Acme", "regcapital": 3, "founded": "2020-05-01", "group": {"id": 1, "name": "Metals"}, "remark": ""}},
                 "actions": [{"operate": "confirmupdate"}, {"confirm": "confirmupdate", "result": "No"},
                             {"confirm": "confirmupdate", "result": "Yes"}]}""".formatted(FORM));
        // Each grid row is flattened to fieldname|old|new|link|newbasedataid so that the whole
        // grid compares as one list.
        List<String> rows = result.getJSONObject("data").getJSONArray("entryentity").stream().map(JSONObject.class::cast)
                .map(row -> row.getString("fieldname") + "|" + row.getString("oldvalue") + "|" + row.getString("newvalue") + "|"
                        + row.getString("link") + "|" + row.getString("newbasedataid"))
                .collect(Collectors.toList());
        // Capital 3 on the bill shows as 3.00, while the supplier's 1.005 is shown unscaled. Every
        // row links to supplier number S-7, and only the Group row carries the new base data id 2.
        assertEquals(List.of("Name|Acme|Acme Ltd|S-7|", "Capital|3.00|1.005|S-7|", "Founded|2020-05-01|2020-05-01|S-7|",
                "Group|Metals|Plastics|S-7|2", "Remark|||S-7|"), rows);
        // The operation column shows "fail" on rows whose values differ and "success" on equal
        // ones. Name, Capital and Group differ, while Founded matches and Remark is empty on both
        // sides.
        assertEquals(List.of(List.of("fail"), List.of("fail"), List.of("success"), List.of("fail"), List.of("success")),
                records(result, 0, "operationColumn").stream().map(r -> r.getJSONArray("visible")).collect(Collectors.toList()));
        assertEquals("confirmupdate", record(result, 1, "confirm").getString("callBackId"));
        // Answering No at step 2 must not send anything to the parent.
        assertNull(record(result, 2, "sendFormAction"));
        // Answering Yes writes the supplier's values into the change bill: the name, the capital
        // kept exactly as 1.005, and the group as its id. The dialog then closes at that same
        // step.
        JSONObject changeBill = record(result, 3, "sendFormAction").getJSONObject("data");
        assertEquals("Acme Ltd", changeBill.getString("name"));
        assertEquals(new java.math.BigDecimal("1.005"), changeBill.getBigDecimal("regcapital"));
        assertEquals(2L, changeBill.getLongValue("group"));
        assertNotNull(record(result, 3, "close"));
    }

    @Test
    void nothingToUpdateWhenTheChangedRecordIsGone() {
        // Source bill id 8 has no supplier in the store, so there is nothing to compare.
        JSONObject result = run("""
                {%s, "parent": {"form": "test_supplierchange", "data": {"sourcebilltype": "test_supplier", "sourcebillid": 8, "name": "Acme"}},
                 "actions": [{"operate": "confirmupdate"}]}""".formatted(FORM));
        assertEquals(0, result.getJSONObject("data").getJSONArray("entryentity").size());
        assertEquals("没有信息需要更新。", record(result, 1, "notification").getString("text"));
        // The confirmupdate operation is cancelled with a tip, and no confirmation is raised.
        assertEquals(true, record(result, 1, "operation").getBoolean("cancelled"));
        assertNull(record(result, 1, "confirm"));
    }
}
