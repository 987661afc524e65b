/*
 * Runs five form plugins through the ScriptTest harness: the purchase person edit, the supplier
 * qualification page, the base list's licence check, the supplier template's section visibility
 * and the portal URL panel. Each test builds a JSON script, runs it and reads back data,
 * store.saved or store.deleted, and records by step index, where step 0 is the load. The template
 * and URL cases share script constants whose %s slots take the issuer id, the version flag or the
 * stored URL rows.
 */
package kd.scm.pbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.ScriptTest;

/** Purchase persons, the qualification page, the base list, template visibility and the portal URLs. */
class SupplierFormsTest extends ScriptTest {

    @Test
    void bizPersonGetsOrgAndFollowsTheUser() {
        // Setting user 3 copies dpt and position from the first row of that user's entry, so the
        // second row (dpt 6) is ignored. createorg comes from the context orgId 100.
        JSONObject result = run("""
                {"form": "pur_bizperson", "plugins": ["kd.scm.pbd.formplugin.PurBizPersonEditPlugin"], "context": {"orgId": 100},
                 "store": {"bos_org": [{"id": 100}], "bos_adminorg": [{"id": 5}],
                           "bos_user": [{"id": 3, "entryentity": [{"dpt": 5, "position": "buyer"}, {"dpt": 6, "position": "x"}]}]},
                 "actions": [{"set": "user", "value": 3}, {"set": "user", "value": null}]}""");
        JSONObject data = result.getJSONObject("data");
        assertEquals(100L, data.getLongValue("createorg"));
        assertEquals(5L, data.getLongValue("dept"));
        assertEquals("buyer", data.getString("position"));
        // Clearing the user again nulls user only; dept 5 and position buyer set by the first
        // change stay in place.
        assertNull(data.get("user"));
    }

    @Test
    void qualifyHouseEmbedsTheSupplierLayoutOfItsEntity() {
        // The slots are the form id and srmsupplier_id. The adm and srm variants differ only in
        // the layout form they embed.
        String script = """
                {"form": "%s", "plugins": ["kd.scm.pbd.formplugin.edit.SupplierQualifyHouseEdit"], "kind": "bill", "status": "ADDNEW",
                 "data": {"srmsupplier_id": %d}}""";
        // The supplier layout is embedded in businesspanelap as a read-only view of supplier 77.
        JSONObject shown = record(run(String.format(script, "adm_supplier_qualifyhouse", 77)), 0, "showForm");
        assertEquals("adm_supplier_layout", shown.getString("formId"));
        assertEquals("businesspanelap", shown.getString("targetKey"));
        assertEquals("InContainer", shown.getString("showType"));
        assertEquals(77L, shown.getJSONObject("params").getLongValue("pkId"));
        assertEquals("VIEW", shown.getJSONObject("params").getString("status"));
        assertEquals("srm_supplier_layout", record(run(String.format(script, "srm_supplier_qualifyhouse", 77)), 0, "showForm").getString("formId"));
        // A supplier id of 0 produces no showForm at load.
        assertNull(record(run(String.format(script, "srm_supplier_qualifyhouse", 0)), 0, "showForm"));
    }

    @Test
    void baseListOpensOnlyBehindTheFeatureLicenceOfItsApp() {
        // Each pair is an app number and the licence code its cancel message must quote, compared
        // verbatim.
        for (String[] app : new String[][]{{"mcm", "32WSHW0OE+O7"}, {"src", "0DUM2+6E41IA"}, {"pur", "181/2AWNX/C6"}}) {
            JSONObject result = run("""
                    {"form": "pbd_mallgoods", "plugins": ["kd.scm.pbd.formplugin.list.PbdBaseListUI"], "kind": "list", "app": "%s"}"""
                    .formatted(app[0]));
            // Without the feature licence the list never opens, and the cancel points at the
            // bos_licensecheck form.
            assertFalse(result.getBooleanValue("opened"));
            JSONObject cancelled = record(result, 0, "cancelled");
            assertEquals("No feature licence of pbd_mallgoods for app " + app[1] + ". ", cancelled.getString("message"));
            assertEquals("bos_licensecheck", cancelled.getJSONObject("cancelForm").getString("formId"));
        }
    }

    /**
     * The slots are issuerfiid and the srm supplierversion parameter. Content 1 (bank) is public
     * and enabled. Content 2 (qualify) is neither, and its pagenumber is empty. Issuer 9 lists
     * qualify as required and bank as not required.
     */
    private static final String TPL_VISIBLE = """
            {"form": "pbd_suppliertpl", "plugins": ["kd.scm.pbd.formplugin.edit.PbdSupplierTplVisibEdit"], "kind": "base", "status": "ADDNEW",
             "data": {"issuerfiid": "%s"},
             "store": {"pbd_rficontent": [{"id": 1, "number": "bank", "pagenumber": "tabbank", "ispublic": true, "enable": true},
                                          {"id": 2, "number": "qualify", "pagenumber": "", "ispublic": false, "enable": false}],
                       "srm_issuerfi": [{"id": 9, "entryentity": [{"rficontent": {"id": 2, "number": "qualify", "pagenumber": "tabq"}, "required": true},
                                                                  {"rficontent": {"id": 1, "number": "bank", "pagenumber": "tabbank"}, "required": false}]}],
                       "bos_appparameter": [{"id": 1, "app": "srm", "key": "supplierversion", "value": "%s"}]}}""";

    @Test
    void templateSectionsFollowDefaultsSchemeAndDisabledContent() {
        // Each entry is the first key of a visible record at load and its value. The first three
        // entries show the public bank and its page tabbank and hide the non-public qualify, with
        // no page entry for its empty pagenumber. The next four apply issuer 9: qualify and its
        // page tabq are shown, and bank (required false) and tabbank are hidden. The last hides
        // the disabled qualify again.
        List<String> shown = records(run(String.format(TPL_VISIBLE, "9", "false")), 0, "visible").stream()
                .map(record -> record.getJSONArray("keys").getString(0) + "=" + record.getBoolean("value")).collect(Collectors.toList());
        assertEquals(List.of("bank=true", "tabbank=true", "qualify=false", "qualify=true", "tabq=true", "bank=false", "tabbank=false",
                "qualify=false"), shown);
        // Either a true supplierversion or an empty issuer id yields four visible records instead
        // of eight.
        assertEquals(4, records(run(String.format(TPL_VISIBLE, "9", "true")), 0, "visible").size());
        assertEquals(4, records(run(String.format(TPL_VISIBLE, "", "false")), 0, "visible").size());
    }

    /**
     * The slot takes existing pbd_settingurl rows. Every URL is checked against the context
     * accountId acc9.
     */
    private static final String URL_PANEL = """
            {"form": "pbd_urlpanel", "plugins": ["kd.scm.pbd.formplugin.PbdUrlPanelPlugin"], "context": {"accountId": "acc9"},
             "store": {"pbd_settingurl": [%s]}}""";

    @Test
    void urlPanelInitialisesTheFourPortalUrls() {
        // With no stored rows, four URL rows are saved and a confirm with the success text is
        // shown. The url records follow the order mobile scp_homepage, srm_portal, mobile
        // pur_homepage, then srmmainpage, whose host part is not asserted.
        JSONObject result = run(String.format(URL_PANEL, ""));
        assertEquals(4, result.getJSONObject("store").getJSONObject("saved").getJSONArray("pbd_settingurl").size());
        assertTrue(record(result, 0, "confirm").getString("text").contains("配置成功"));
        List<String> urls = records(result, 0, "url").stream().map(record -> record.getString("url")).collect(Collectors.toList());
        assertEquals(List.of("http://localhost:8080/ierp/mobile.html?accountId=acc9#/form/scp_homepage?accountId=acc9",
                "http://localhost:8080/ierp/index.html?userId=guest&accountId=acc9&appNumber=srm&formId=srm_portal",
                "http://localhost:8080/ierp/mobile.html?accountId=acc9#/form/pur_homepage?accountId=acc9"), urls.subList(0, 3));
        assertTrue(urls.get(3).endsWith("/pur/srmmainpage/srmmainpage.html?userId=guest&accountId=acc9#/"), urls.get(3));
    }

    @Test
    void urlPanelKeepsCurrentUrlsAndRebuildsStaleOnes() {
        // All five stored URLs contain acc9, and two of the rows are srm_portal.
        String current = """
                {"id": 1, "number": "pur_homepage", "url": "http://localhost:8080/ierp/p?acc9"},
                {"id": 2, "number": "scp_homepage", "url": "http://localhost:8080/ierp/s?acc9"},
                {"id": 3, "number": "srmmainpage", "url": "http://localhost:8080/ierp/m?acc9"},
                {"id": 4, "number": "srm_portal", "url": "http://localhost:8080/ierp/index.html?acc9#/dform"},
                {"id": 5, "number": "srm_portal", "url": "http://localhost:8080/ierp/index.html?acc9"}""";
        JSONObject kept = run(String.format(URL_PANEL, current));
        // Nothing is rebuilt, so there is no confirm. Only the two srm_portal rows, 4 and 5, are
        // saved again, and url records 3 and 4 both carry the guest portal URL.
        assertNull(record(kept, 0, "confirm"));
        assertEquals(List.of("4", "5"), kept.getJSONObject("store").getJSONObject("saved").getJSONArray("pbd_settingurl").stream()
                .map(row -> ((JSONObject) row).getString("id")).collect(Collectors.toList()));
        for (int row = 3; row < 5; row++) {
            assertEquals("http://localhost:8080/ierp/index.html?userId=guest&accountId=acc9&appNumber=srm&formId=srm_portal",
                    records(kept, 0, "url").get(row).getString("url"));
        }
        // With acc9 replaced in one URL the set counts as stale. All five rows are deleted and the
        // success confirm returns.
        JSONObject rebuilt = run(String.format(URL_PANEL, current.replace("p?acc9", "p?other")));
        assertEquals(5, rebuilt.getJSONObject("store").getJSONObject("deleted").getJSONArray("pbd_settingurl").size());
        assertTrue(record(rebuilt, 0, "confirm").getString("text").contains("配置成功"));
    }
}
