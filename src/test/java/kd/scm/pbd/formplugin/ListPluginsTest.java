/*
 * Drives list plug-ins through JSON scripts given to the inherited run method, then reads back the
 * records each step left. Step 0 holds what the form produced on opening, and step n holds what
 * the n-th action produced, so action asserts start at index 1. Each test builds its own script,
 * with an in-script store as the rows the plug-in queries.
 */
package kd.scm.pbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.ScriptTest;

/** The list plug-ins: licence check, filter, tree toolbar and operations. */
class ListPluginsTest extends ScriptTest {

    /**
     * Only one step is recorded because the cancelled opening stops the scripted refresh from
     * running.
     */
    @Test
    void structListIsRefusedByTheLicenceCheck() {
        JSONObject result = run("""
                {"form": "pbd_struct", "plugins": ["kd.scm.pbd.formplugin.list.PbdStructListPlugin"], "kind": "list",
                 "actions": [{"operate": "refresh"}]}""");
        assertFalse(result.getBooleanValue("opened"));
        assertEquals(1, result.getJSONArray("steps").size());
        JSONObject cancelled = record(result, 0, "cancelled");
        // One sentence per missing licence, each ending with a space, so the message keeps a
        // trailing space that both asserts expect.
        String message = "No licence for PRO_SRMRISK. No licence for PRO_SC. ";
        assertEquals(message, cancelled.getString("message"));
        // The same text must reach the cancel form through its customParams, not only the cancel
        // record.
        assertEquals(message, cancelled.getJSONObject("cancelForm").getJSONObject("customParams").getString("cancelmessage"));
    }

    @Test
    void supplierRegConfigListShowsOnlyRegistrationForms() {
        JSONObject result = run("""
                {"form": "pbd_supplierregconfig", "plugins": ["kd.scm.pbd.formplugin.list.PbdSupplierRegConfigList"], "kind": "list",
                 "store": {"pbd_supplierregconfig": [{"id": 1, "type": "adm_supplierreg"}, {"id": 2, "type": "adm_accessregister"},
                                                     {"id": 3, "type": "adm_supplierreg"}]}}""");
        // Rows 1 and 3 carry type adm_supplierreg and row 2 carries another type, so the list
        // filter keeps ids 1 and 3 in store order.
        assertEquals(List.of(1L, 3L), record(result, 0, "rows").getJSONArray("ids").toJavaList(Long.class));
    }

    @Test
    void controlSchemeNewNeedsALeafNode() {
        JSONObject result = run("""
                {"form": "pbd_controlscheme", "plugins": ["kd.scm.pbd.formplugin.list.SrmControlSchemeListPlugIn"], "kind": "list",
                 "actions": [{"itemClick": "toolbarap", "item": "tblnew", "operationKey": "new"}, {"treeNode": "0"},
                             {"itemClick": "toolbarap", "item": "tblnew", "operationKey": "new"}, {"treeNode": "12"},
                             {"itemClick": "toolbarap", "item": "tblnew", "operationKey": "new"}]}""");
        // On opening the plug-in sets the visibility of three buttons one at a time, giving three
        // records with one key each.
        assertEquals(List.of(List.of("btnnew"), List.of("btnedit"), List.of("btndel")),
                records(result, 0, "visible").stream().map(visible -> visible.getJSONArray("keys")).toList());
        // Step 1 clicks new with no node selected and step 3 clicks it after node 0; both are
        // refused with the leaf-node notification and no operation runs.
        for (int step : new int[]{1, 3}) {
            assertEquals("请在左树选择合适的管控要素（叶节点），再新增资料。", record(result, step, "notification").getString("text"));
            assertNull(record(result, step, "operation"));
        }
        // After node 12 is chosen at step 4, the new click at step 5 passes without a notification
        // and opens a pbd_controlscheme form.
        assertNull(record(result, 5, "notification"));
        assertEquals("pbd_controlscheme", record(result, 5, "showForm").getString("formId"));
    }

    @Test
    void mallGoodsListDeletesTheSelectedGoods() {
        JSONObject result = run("""
                {"form": "pbd_mallgoods", "plugins": ["kd.scm.pbd.formplugin.list.PbdMallGoodsList"], "kind": "list",
                 "store": {"pbd_mallgoods": [{"id": 1, "name": "Pen"}, {"id": 2, "name": "Ink"}]},
                 "actions": [{"select": [2]}, {"itemClick": "toolbarap", "item": "tbldel", "operationKey": "delete"}]}""");
        // Step 1 selects id 2 and step 2 is the delete click, so only goods 2 is removed; deleted
        // ids come back as strings.
        assertNotNull(record(result, 2, "operation"));
        assertEquals(List.of("2"), result.getJSONObject("store").getJSONObject("deleted").getJSONArray("pbd_mallgoods"));
    }
}
