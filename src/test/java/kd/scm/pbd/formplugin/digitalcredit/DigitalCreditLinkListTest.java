/*
 * Drives the credit link list plugins through ScriptTest's JSON scripts. Each test passes a form,
 * its plugins, a store of records and a list of user actions to run or runLinks. It then reads the
 * returned steps, their records and the saved entities. The step indices used here count the
 * form's opening as step 0 and add one step per action, so after a select the open or stop lands
 * in step 2. runLinks always runs PbdDigitalCreditLinkListPlugin over the shared STORE through
 * runBehindLicence, while the licence test calls run and expects each plugin to be refused.
 */
package kd.scm.pbd.formplugin.digitalcredit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.ScriptTest;

/** The credit link list: licence check of the three credit lists, open after the checks and the notice, stop after a confirm. */
class DigitalCreditLinkListTest extends ScriptTest {

    /**
     * Organisation tree: 2 sits under 1 and 3 under 2, while 4 is a separate root; it fills the
     * first, unnumbered %s of STORE.
     */
    static final String ORGS = """
            "bos_org": [{"id": 1}, {"id": 2, "parent": 1}, {"id": 3, "parent": 2}, {"id": 4}]""";
    private static final String TYC_PLATFORM = """
            {"id": 9, "number": "TYC", "name": "Credit"}""";
    private static final String CLOUD_PLATFORM = """
            {"id": 10, "number": "KD_KingdeeCloud", "name": "Cloud"}""";
    /**
     * Six links cover the open rules. 11 is waiting to open (status 1) for org 1 and its sub orgs,
     * 12 is running (2) for org 4, and 13 is stopped (3) on platform 10. 14 has no data source, 15
     * uses data source 6 on the second database link, and 16 repeats org 4 on the TYC platform
     * that 12 already serves.
     */
    private static final String STORE = """
            "store": {%s,
              "isc_database_link": [{"id": 7, "server_ip": "127.0.0.1"}, {"id": 8, "server_ip": "10.0.0.9"}],
              "isc_data_source": [{"id": 5, "number": "DS1", "dblink": 7}, {"id": 6, "number": "DS2", "dblink": 8}],
              "pur_apiconfig": [{"id": 1534206068832669696, "status": "C", "enable": "1", "client_id": "cid", "client_secret": "JLMScoQPdXXi8ByAPfCabF=="}],
              "pbd_credit_link": [
                {"id": 11, "openstatus": "1", "platform": %2$s, "syssource": 5, "orgentity": [{"id": 1, "companyorg": 1, "includesuborg": true}]},
                {"id": 12, "openstatus": "2", "platform": %2$s, "syssource": 5, "orgentity": [{"id": 2, "companyorg": 4}]},
                {"id": 13, "openstatus": "3", "platform": %3$s, "syssource": 5},
                {"id": 14, "openstatus": "1", "platform": %3$s},
                {"id": 15, "openstatus": "1", "platform": %2$s, "syssource": 6},
                {"id": 16, "openstatus": "1", "platform": %2$s, "syssource": 5, "orgentity": [{"id": 3, "companyorg": 4}]}]}"""
            .formatted(ORGS, TYC_PLATFORM, CLOUD_PLATFORM);

    /**
     * Wraps the action array into a list form over STORE; it goes through runBehindLicence because
     * plain run is refused by the licence check, as creditListsAreRefusedByTheLicenceCheck shows.
     */
    private static JSONObject runLinks(String actions) {
        return runBehindLicence("""
                {"form": "pbd_credit_link", "plugins": ["kd.scm.pbd.formplugin.digitalcredit.PbdDigitalCreditLinkListPlugin"],
                 "kind": "list", %s, "actions": %s}""".formatted(STORE, actions));
    }

    /**
     * Reads the index-th record that the run saved for entity; it fails with a
     * NullPointerException when nothing of that entity was saved, so a test expecting no save
     * checks store.saved directly.
     */
    private static JSONObject saved(JSONObject result, String entity, int index) {
        return result.getJSONObject("store").getJSONObject("saved").getJSONArray(entity).getJSONObject(index);
    }

    @Test
    void creditListsAreRefusedByTheLicenceCheck() {
        // All three list plugins share the same check and message, which names both missing
        // licences, and the run stops after the opening step.
        for (String plugin : List.of("PbdDigitalCreditLinkListPlugin", "PbdServiceProgrammeListPlugin", "PbdSupplierMonitorListPlugin")) {
            JSONObject result = run("""
                    {"form": "pbd_credit_link", "plugins": ["kd.scm.pbd.formplugin.digitalcredit.%s"], "kind": "list",
                     "actions": [{"operate": "open"}]}""".formatted(plugin));
            assertFalse(result.getBooleanValue("opened"));
            assertEquals(1, result.getJSONArray("steps").size());
            assertEquals("No licence for PRO_SRMRISK. No licence for PRO_SC. ", record(result, 0, "cancelled").getString("message"));
        }
    }

    @Test
    void openTestsTheLinkShowsTheNoticeThenImportsAndOpens() {
        // Closing the notice with null return data does nothing, so step 3 is empty; only the
        // second close, with true, opens the link.
        JSONObject result = runLinks("""
                [{"select": [11]}, {"operate": "open"}, {"closed": "PBD_NEEDS_TO_KNOW", "returnData": null},
                 {"closed": "PBD_NEEDS_TO_KNOW", "returnData": true}]""");
        // Link 11 uses data source 5, numbered DS1, so the connection test at step 2 names DS1.
        assertEquals(List.of("invokeBizService isc.iscb.ISCDataCopyService.testConnection [DS1]"), result.getJSONArray("steps").getJSONObject(2).get("printed"));
        JSONObject shown = record(result, 2, "showForm");
        assertEquals(List.of("pbd_needs_to_know", "Modal", "PBD_NEEDS_TO_KNOW"), List.of(shown.get("formId"), shown.getString("showType"), shown.get("closeCallBack")));
        assertTrue(result.getJSONArray("steps").getJSONObject(3).getJSONArray("records").isEmpty());
        assertEquals("与Credit连接成功。", record(result, 4, "notification").getString("text"));
        // the save of the account update, then the open; the platform's integration objects are imported
        assertEquals(Map.of("openstatus", "2", "enable", "1"), Map.of("openstatus", saved(result, "pbd_credit_link", 0).get("openstatus"),
                "enable", saved(result, "pbd_credit_link", 0).get("enable")));
        assertEquals("TYC_supplier_data", saved(result, "isc_metadata_schema", 0).getString("number"));
        assertEquals(5, saved(result, "isc_metadata_schema", 0).getJSONArray("fields").size());
    }

    @Test
    void openOfTheCloudPlatformLinkTakesTheApiAccount() {
        JSONObject result = runLinks("""
                [{"select": [13]}, {"operate": "open"}, {"closed": "PBD_NEEDS_TO_KNOW", "returnData": true}]""");
        JSONObject link = saved(result, "pbd_credit_link", 0);
        // Link 13 is stopped, a state open accepts; the client id comes from the pur_apiconfig
        // record and the status becomes running (2).
        assertEquals(List.of("cid", "secret-1", "2"), List.of(link.get("clientid"), link.get("clientsecret"), link.get("openstatus")));
        assertEquals("与Cloud连接成功。", record(result, 3, "notification").getString("text"));
        assertNull(result.getJSONObject("store").getJSONObject("saved").get("isc_metadata_schema"));
    }

    @Test
    void openIsRefusedWithATip() {
        // Each selection breaks one rule in STORE: two rows at once, link 12 already running, link
        // 14 without a data source, link 15 whose database link server cannot be reached, and link
        // 16 whose org 4 is already on link 12.
        Map<String, String> cases = Map.of(
                "[11, 12]", "开通操作只允许开通一条。",
                "[12]", "仅支持开通状态为待开通和停用的方案。",
                "[14]", "请先保存数据，生成数据源。",
                "[15]", "无法访问域名：10.0.0.9,请检查集成云-连接配置中",
                "[16]", "该组织或下级组织已关联了Credit的配置方案，不允许重复。");
        cases.forEach((selection, tip) -> {
            JSONObject result = runLinks("[{\"select\": %s}, {\"operate\": \"open\"}]".formatted(selection));
            String text = record(result, 2, "notification").getString("text");
            // startsWith is used because the unreachable-server tip goes on after the quoted
            // prefix.
            assertTrue(text.startsWith(tip), selection + ": " + text);
            assertTrue(record(result, 2, "operation").getBooleanValue("cancelled"), selection);
            assertNull(record(result, 2, "showForm"), selection);
        });
    }

    @Test
    void stopAsksThenStopsOnlyARunningLink() {
        // Link 12 is running, so stop asks first: No at step 3 changes nothing and Yes at step 4
        // stops it. Link 11 is not running and the pair [11, 12] is more than one row, so both
        // later stops are refused.
        JSONObject result = runLinks("""
                [{"select": [12]}, {"operate": "stop"}, {"confirm": "STOP_COMFIRM", "result": "No"}, {"confirm": "STOP_COMFIRM", "result": "Yes"},
                 {"select": [11]}, {"operate": "stop"}, {"select": [11, 12]}, {"operate": "stop"}]""");
        assertEquals("与Credit的连接正在运行中，停用后则无法调用第三方数据，确认要停用吗？", record(result, 2, "confirm").getString("text"));
        assertTrue(result.getJSONArray("steps").getJSONObject(3).getJSONArray("records").isEmpty());
        assertEquals("停用成功。", record(result, 4, "notification").getString("text"));
        assertEquals("3", saved(result, "pbd_credit_link", 0).getString("openstatus"));
        assertEquals("仅支持停用运行中的数据。", record(result, 6, "notification").getString("text"));
        assertEquals("停用操作只允许停用一条。", record(result, 8, "notification").getString("text"));
        // The one-row rule is checked before the confirm, so no question is asked for the pair.
        assertNull(record(result, 8, "confirm"));
    }
}
