/*
 * Runs the service programme list and the supplier monitor list as list-form scripts through
 * runBehindLicence, and checks their notifications, cancelled operations, opened forms and saved
 * rows. Programme runs load DigitalCreditLinkListTest.ORGS plus four links and seven programmes.
 * Monitor runs work as org 1 over two monitor bills, one per org, whose entries point at three
 * suppliers. Records are read by step, where step n follows the n-th action.
 */
package kd.scm.pbd.formplugin.digitalcredit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.ScriptTest;

/** The service programme list (new, rule config, enable) and the supplier monitor list (org checks, risk detail, change). */
class CreditProgrammeAndMonitorListTest extends ScriptTest {

    /**
     * Links 21, 23 and 24 have openstatus 2 and link 22 has 1; link 21 covers org 1 with
     * subordinates, 23 is whole group, and 24 lists no org. Programmes 31 to 36 each pair an org
     * or the whole group with a link; programme 37 has no link.
     */
    private static JSONObject runProgrammes(String actions) {
        return runBehindLicence("""
                {"form": "pbd_service_programme", "plugins": ["kd.scm.pbd.formplugin.digitalcredit.PbdServiceProgrammeListPlugin"], "kind": "list",
                 "store": {%s,
                   "pbd_credit_link": [{"id": 21, "openstatus": "2", "orgentity": [{"id": 1, "companyorg": 1, "includesuborg": true}]},
                     {"id": 22, "openstatus": "1"}, {"id": 23, "openstatus": "2", "wholegroup": true}, {"id": 24, "openstatus": "2"}],
                   "pbd_service_programme": [{"id": 31, "link": 21, "orgentity": [{"id": 1, "companyorg": 3}]}, {"id": 32, "link": 22},
                     {"id": 33, "link": 21, "wholegroup": true}, {"id": 34, "link": 21, "orgentity": [{"id": 2, "companyorg": 4}]},
                     {"id": 35, "link": 24, "orgentity": [{"id": 3, "companyorg": 1}]}, {"id": 36, "link": 23, "wholegroup": true}, {"id": 37}]},
                 "actions": %s}""".formatted(DigitalCreditLinkListTest.ORGS, actions));
    }

    @Test
    void programmeNewNeedsATreeNode() {
        JSONObject result = runProgrammes("""
                [{"itemClick": "toolbarap", "item": "tblnew", "operationKey": "new"}, {"treeNode": "0"},
                 {"itemClick": "toolbarap", "item": "tblnew", "operationKey": "new"}, {"treeNode": "12"},
                 {"itemClick": "toolbarap", "item": "tblnew", "operationKey": "new"}]""");
        // Steps 1 and 3 are refused: one before any tree node is chosen, the other after node 0.
        for (int step : new int[]{1, 3}) {
            assertEquals("请在左树选择合适的业务场景，再新增。", record(result, step, "notification").getString("text"));
            assertNull(record(result, step, "operation"));
        }
        // After node 12 is chosen, the third new click opens the programme form.
        assertEquals("pbd_service_programme", record(result, 5, "showForm").getString("formId"));
    }

    @Test
    void programmeRuleConfigShowsTheRuleFormOfTheSelection() {
        // Selecting 31, 32 and 31 and then running ruleconfig opens the rule form modally, with
        // the selected ids as billid.
        JSONObject shown = record(runProgrammes("[{\"select\": [31, 32, 31]}, {\"operate\": \"ruleconfig\"}]"), 2, "showForm");
        assertEquals(List.of("pbd_service_rule", "Modal", "PBD_SERVICE_RULE_CALLBACK"),
                List.of(shown.get("formId"), shown.getString("showType"), shown.get("closeCallBack")));
        // The ids are compared as a set, which ignores order and repeats.
        assertEquals(Set.of(31L, 32L), Set.copyOf(shown.getJSONObject("params").getJSONArray("billid").toJavaList(Long.class)));
    }

    @Test
    void programmeEnableNeedsARunningLinkThatCoversItsOrgs() {
        // The refused selections: 32's link has openstatus 1 and 37 has no link; 33 is whole group
        // on link 21, which is not; 34's org 4 is checked against link 21 and 35's org 1 against
        // link 24, which has no org; the last selection holds two programmes at once.
        Map<String, String> refused = Map.of(
                "[32]", "请先配置运行中的连接配置。",
                "[37]", "请先配置运行中的连接配置。",
                "[33]", "连接配置不支持集团统一的业务方案。",
                "[34]", "连接配置适用组织不包含业务方案适用组织。",
                "[35]", "连接配置适用组织不包含业务方案适用组织。",
                "[31, 36]", "启用操作只允许启用一条。");
        refused.forEach((selection, tip) -> {
            JSONObject result = runProgrammes("[{\"select\": %s}, {\"operate\": \"enable\"}]".formatted(selection));
            assertEquals(tip, record(result, 2, "notification").getString("text"), selection);
            // Every refusal also cancels the operation.
            assertTrue(record(result, 2, "operation").getBooleanValue("cancelled"), selection);
        });
        // Programme 31 on link 21, and programme 36 (whole group on the whole-group link 23), are
        // enabled with no notification, and enable is saved as 1.
        for (int id : new int[]{31, 36}) {
            JSONObject result = runProgrammes("[{\"select\": [%d]}, {\"operate\": \"enable\"}]".formatted(id));
            assertNull(record(result, 2, "notification"));
            assertEquals("1", result.getJSONObject("store").getJSONObject("saved").getJSONArray("pbd_service_programme").getJSONObject(0).get("enable"));
        }
    }

    /**
     * The current org is 1. Supplier 41 is created by org 1, 42 by org 2 and 43 by none, and
     * supplier data 61 is named S1. Monitor 51 (org 1) has entries 511, 512 and 513 for suppliers
     * 41, 42 and 43; monitor 52 (org 2) has entry 521 for supplier 41.
     */
    private static JSONObject runMonitors(String actions) {
        return runBehindLicence("""
                {"form": "pbd_supplier_monitor", "plugins": ["kd.scm.pbd.formplugin.digitalcredit.PbdSupplierMonitorListPlugin"], "kind": "list",
                 "context": {"orgId": 1},
                 "store": {"bos_org": [{"id": 1}, {"id": 2}],
                   "bd_supplier": [{"id": 41, "createorg": 1}, {"id": 42, "createorg": 2}, {"id": 43}],
                   "pbd_supplier_data": [{"id": 61, "suppliername": "S1"}],
                   "pbd_supplier_monitor": [{"id": 51, "org": 1, "entryentity": [{"id": 511, "supplier": 41, "suppliername": "S1"},
                       {"id": 512, "supplier": 42, "suppliername": "S2"}, {"id": 513, "supplier": 43, "suppliername": "S3"}]},
                     {"id": 52, "org": 2, "entryentity": [{"id": 521, "supplier": 41, "suppliername": "S1"}]}]},
                 "actions": %s}""".formatted(actions));
    }

    @Test
    void monitorOperationsAndHyperlinksNeedTheCurrentOrg() {
        JSONObject result = runMonitors("""
                [{"select": [{"id": 51, "entryId": 511}, {"id": 52, "entryId": 521}]}, {"operate": "submit"},
                 {"select": [{"id": 51, "entryId": 511}]}, {"operate": "audit"}, {"hyperlink": "billno", "row": 1}, {"hyperlink": "billno", "row": 0}]""");
        // At opening, the list's first filter column gets an empty default value.
        assertEquals("", record(result, 0, "filterColumns").getJSONArray("columns").getJSONObject(0).getString("defaultValue"));
        // Submitting a selection that includes monitor 52 of org 2 is refused and cancelled.
        assertEquals("当前组织非审批组织，无法执行提交操作。", record(result, 2, "notification").getString("text"));
        assertTrue(record(result, 2, "operation").getBooleanValue("cancelled"));
        // Auditing monitor 51 alone runs one operation that is not cancelled.
        assertEquals(List.of(false), records(result, 4, "operation").stream().map(op -> op.get("cancelled")).toList());
        // The billno hyperlink on row 1 is refused, while row 0 opens monitor 51.
        assertEquals("当前组织非审批组织，无法执行查看单据详情操作。", record(result, 5, "notification").getString("text"));
        assertNull(record(result, 5, "showForm"));
        assertEquals(51L, record(result, 6, "showForm").getJSONObject("params").getLongValue("pkId"));
    }

    @Test
    void monitorRiskDetailOpensTheDataOfOneVisibleSupplier() {
        JSONObject result = runMonitors("""
                [{"operate": "querymonitordetail"},
                 {"select": [{"id": 51, "entryId": 511}, {"id": 51, "entryId": 513}]}, {"operate": "querymonitordetail"},
                 {"select": [{"id": 51, "entryId": 512}]}, {"operate": "querymonitordetail"},
                 {"select": [{"id": 51, "entryId": 521}]}, {"operate": "querymonitordetail"},
                 {"select": [{"id": 51, "entryId": 513}]}, {"operate": "querymonitordetail"},
                 {"select": [{"id": 51, "entryId": 511}]}, {"operate": "querymonitordetail"}]""");
        // With nothing selected, the operation is cancelled without a message.
        assertTrue(record(result, 1, "operation").getBooleanValue("cancelled"));
        assertNull(record(result, 1, "notification"));
        assertEquals("只允许一条数据查看风险详情。", record(result, 3, "notification").getString("text"));
        // Entry 512's supplier 42 is created by org 2; the mismatched pair of monitor 51 and entry
        // 521 gets the same message.
        assertEquals("无供应商查询权限。", record(result, 5, "notification").getString("text"));
        assertEquals("无供应商查询权限。", record(result, 7, "notification").getString("text"));
        // Entry 513 names S3, which no supplier-data row has.
        assertEquals("查看风险详情数据不存在。", record(result, 9, "notification").getString("text"));
        // Entry 511 names S1 like supplier data 61, which opens for viewing in a new tab.
        JSONObject shown = record(result, 11, "showForm");
        assertEquals(List.of("pbd_supplier_data", "MainNewTabPage", 61L, "VIEW"), List.of(shown.get("formId"), shown.getString("showType"),
                shown.getJSONObject("params").getLongValue("pkId"), shown.getJSONObject("params").getString("status")));
    }

    @Test
    void monitorChangeOpensOneBillForEditInANewTab() {
        JSONObject result = runMonitors("""
                [{"select": [{"id": 51, "entryId": 511}, {"id": 51, "entryId": 513}]}, {"operate": "changemonitor"},
                 {"select": [{"id": 51, "entryId": 511}, {"id": 52, "entryId": 521}]}, {"operate": "changemonitor"},
                 {"select": []}, {"operate": "changemonitor"}]""");
        // Two entries of monitor 51 open that bill for edit, with those entry ids and the
        // changemonitor flag.
        JSONObject params = record(result, 2, "showForm").getJSONObject("params");
        assertEquals(List.of(51L, "EDIT", List.of(511L, 513L), true), List.of(params.getLongValue("pkId"), params.getString("status"),
                params.getJSONArray("entryPrimaryKeyValues").toJavaList(Long.class), params.get("changemonitor")));
        // A selection that mixes monitors 51 and 52 is refused because of the org check.
        assertEquals("当前组织非审批组织，无法执行变更监控操作。", record(result, 4, "notification").getString("text"));
        // An empty selection cancels the operation without opening a form.
        assertTrue(record(result, 6, "operation").getBooleanValue("cancelled"));
        assertNull(record(result, 6, "showForm"));
    }
}
