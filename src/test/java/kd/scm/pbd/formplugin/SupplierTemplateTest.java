/*
 * Drives three supplier-side form plugins through JSON scripts run by the inherited run method,
 * then checks what was recorded: the supplier template edit form, the template list whose columns
 * depend on the lifecycle parameter, and the questionnaire config list. Each script names a form,
 * its plugins, a kind, an in-memory store of base data, the starting data and an action list, and
 * String.format fills a shared template's %s slots per test. The assertions show step 0 as the
 * form opening, and the action at list position n recorded at step n+1.
 */
package kd.scm.pbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.ScriptTest;

/** Supplier templates: their edit form, their lifecycle list, and the versioned questionnaire configs. */
class SupplierTemplateTest extends ScriptTest {

    /**
     * The slots take the starting data and the action list. The store holds provinces 11 and 12,
     * three cities whose parent links point at them, one tax rate, and two invoice types whose
     * application fields are PUR and SAL.
     */
    private static final String TPL = """
            {"form": "pbd_suppliertpl", "plugins": ["kd.scm.pbd.formplugin.edit.PbdSupplierTplEdit"], "kind": "base", "status": "ADDNEW",
             "store": {"bd_admindivision": [{"id": 11, "longnumber": "01.02"}, {"id": 12, "longnumber": "01.05"},
                                            {"id": 21, "longnumber": "01.02.01", "parent": 11}, {"id": 22, "longnumber": "01.02.02", "parent": 11},
                                            {"id": 31, "longnumber": "01.05.01", "parent": 12}],
                       "bd_taxrate": [{"id": 1}],
                       "bd_invoicetype": [{"id": 7, "bd_applicationfield": [{"fbasedataId": {"id": 1, "number": "PUR"}}]},
                                          {"id": 8, "bd_applicationfield": [{"fbasedataId": {"id": 2, "number": "SAL"}}]}]},
             "data": %s, "actions": %s}""";

    @Test
    void templateScopeFollowsProvincesAndCitiesAndSubmits() {
        // Row 0 gets province 11 and then cities 21 and 22, row 1 gets provinces 11 and 12 with no
        // city, and the tax rate id is cleared before submitting.
        JSONObject result = run(String.format(TPL, """
                {"scopeentity": [{}, {}], "taxrateid": 1, "taxrate": 13}""", """
                [{"set": "province", "value": [11], "row": 0}, {"f7": "city", "row": 0}, {"set": "city", "value": [21, 22], "row": 0},
                 {"set": "province", "value": [11, 12], "row": 1}, {"f7": "invoicetypeid"}, {"set": "taxrateid", "value": null},
                 {"operate": "submit"}]"""));
        // Opening records two enable states, both false.
        assertEquals(List.of(false, false), records(result, 0, "enable").stream().map(r -> r.getBoolean("value")).collect(Collectors.toList()));
        // Without a supplierversion parameter in the store the template is version 1; the third
        // test turns it on and gets 2.
        assertEquals("1", result.getJSONObject("data").getString("version"));
        // Choosing a province on row 0 at step 1 records an enable state of true.
        assertEquals(true, record(result, 1, "enable").getBoolean("value"));
        // The city picker for row 0 offers only 21 and 22, the cities whose parent is the chosen
        // province 11; city 31 belongs to 12.
        assertEquals(List.of(21L, 22L), record(result, 2, "f7").getJSONArray("rows"));
        // Only invoice type 7 is offered, since its application field is PUR while type 8 carries
        // SAL.
        assertEquals(List.of(7L), record(result, 5, "f7").getJSONArray("rows"));
        assertFalse(record(result, 7, "operation").getBooleanValue("cancelled"));
        // A scope row's longnumber joins the chosen regions with commas: its cities when it has
        // them (row 0), otherwise its provinces (row 1).
        JSONArray rows = result.getJSONObject("data").getJSONArray("scopeentity");
        assertEquals("01.02.01,01.02.02", rows.getJSONObject(0).getString("longnumber"));
        assertEquals("01.02,01.05", rows.getJSONObject(1).getString("longnumber"));
        // Clearing taxrateid also clears the taxrate of 13 the data started with.
        assertNull(result.getJSONObject("data").get("taxrate"));
    }

    @Test
    void templateRefusesTheSameScopeTwice() {
        // Rows 0 and 1 share province 11, and rows 2 and 3 share province 12 with no city; the
        // script puts city 21 on row 1, submits, then adds a scope row.
        JSONObject result = run(String.format(TPL, """
                {"scopeentity": [{"province": [11], "city": [21]}, {"province": [11]}, {"province": [12]}, {"province": [12]}]}""", """
                [{"set": "city", "value": [21], "row": 1}, {"operate": "submit"}, {"operate": "newentry_scope"}]"""));
        assertEquals("公司简介页签供货范围分录，第2行分录和第1行分录存在相同市，请修改。", record(result, 1, "notification").getString("text"));
        // The duplicate city is not kept: row 1's longnumber still holds only province 11.
        assertEquals("01.02", result.getJSONObject("data").getJSONArray("scopeentity").getJSONObject(1).getString("longnumber"));
        // Submitting finds rows 3 and 4, counted from 1 in the text, with the same province and no
        // city, and the operation is cancelled.
        assertEquals("公司简介页签供货范围分录，第4行分录和第3行分录存在相同省份且同时未录入市，请修改。", record(result, 2, "notification").getString("text"));
        assertTrue(record(result, 2, "operation").getBooleanValue("cancelled"));
        // The added scope row makes five rows, and the enable state recorded for it names row
        // index 4.
        assertEquals(5, result.getJSONObject("data").getJSONArray("scopeentity").size());
        assertEquals(4, record(result, 3, "enable").getIntValue("row"));
    }

    @Test
    void templateSortsExamsNewestFirstAndShowsNewPhonesInTheNewVersion() {
        // The replace puts a supplierversion parameter set to true into the store ahead of the tax
        // rates; the data holds two exams, the older first.
        JSONObject result = run(String.format(TPL.replace("\"bd_taxrate\"", """
                "bos_appparameter": [{"id": 1, "app": "srm", "key": "supplierversion", "value": "true"}], "bd_taxrate\""""), """
                {"entry_exam": [{"examtime": "2024-01-01"}, {"examtime": "2024-03-01"}]}""", """
                [{"tabSelect": "tabap", "tab": "approveinfo"}, {"close": true}]"""));
        // With that parameter on the template opens as version 2, and the second visibility record
        // at opening lists newphone and newemail.
        assertEquals("2", result.getJSONObject("data").getString("version"));
        assertEquals(List.of("newphone", "newemail"), records(result, 0, "visible").get(1).getJSONArray("keys"));
        // The exams come back newest first, with a zero time part added to the date.
        assertEquals("2024-03-01 00:00:00", result.getJSONObject("data").getJSONArray("entry_exam").getJSONObject(0).getString("examtime"));
        // Selecting the approveinfo tab at step 1 refreshes the entry_exam grid.
        assertEquals("entry_exam", record(result, 1, "updateView").getString("key"));
    }

    /**
     * The first slot is the supplierlifecycle value, the second appends parameter rows; the status
     * store lists register, normal, potential and own under ids 1, 4, 2 and 9.
     */
    private static final String LIFECYCLE = """
            {"form": "pbd_suppliertpl", "plugins": ["kd.scm.pbd.formplugin.list.PbdSupplierTplSupplierLifeCycleList"], "kind": "list",
             "store": {"srm_supplierstatus": [{"id": 1, "name": "register"}, {"id": 4, "name": "normal"}, {"id": 2, "name": "potential"},
                                              {"id": 9, "name": "own"}],
                       "bos_appparameter": [{"id": 1, "app": "srm", "key": "supplierlifecycle", "value": "%s"}%s]}}""";

    @Test
    void lifecycleListColumnsAndFiltersFollowTheSetting() {
        // With the lifecycle parameter off, the list shows audit status and enable columns and
        // filters on audit status alone.
        JSONObject off = run(String.format(LIFECYCLE, "false", ""));
        assertEquals(List.of("number", "name", "auditstatus", "enable"), record(off, 0, "columns").getJSONArray("keys"));
        assertEquals(List.of("auditstatus"), fieldNames(off));
        JSONObject on = run(String.format(LIFECYCLE, "true", ""));
        assertEquals(List.of("number", "name", "supplier_status.name"), record(on, 0, "columns").getJSONArray("keys"));
        assertEquals(List.of("supplier_status.name"), fieldNames(on));
        // The status filter leaves out register (id 1) and offers the rest as id:name pairs in the
        // order 9, 2, 4, not the store order 4, 2, 9.
        assertEquals(List.of("9:own", "2:potential", "4:normal"),
                record(on, 0, "filterColumns").getJSONArray("columns").getJSONObject(0).getJSONArray("comboItems"));
        // A supmanagerparam row with value B removes the status column and filter even though the
        // lifecycle parameter is on.
        JSONObject notGroup = run(String.format(LIFECYCLE, "true", ", {\"id\": 2, \"app\": \"XV1IC150UR4\", \"key\": \"supmanagerparam\", \"value\": \"B\"}"));
        assertEquals(List.of("number", "name"), record(notGroup, 0, "columns").getJSONArray("keys"));
        assertEquals(List.of(), fieldNames(notGroup));
    }

    /**
     * Reads the fieldName of each filter column recorded when the list opened.
     */
    private static List<String> fieldNames(JSONObject result) {
        return record(result, 0, "filterColumns").getJSONArray("columns").stream().map(column -> ((JSONObject) column).getString("fieldName"))
                .collect(Collectors.toList());
    }

    /**
     * Slots are extra store entries, the selected ids and the toolbar item. Configs 2 and 3 point
     * back to 5 through srcconfigid, config 1 has no source, and config 4 has another type.
     */
    private static final String QUESTIONS = """
            {"form": "pbd_questionconfig", "plugins": ["kd.scm.pbd.formplugin.list.PbdQuestionsconfigList"], "kind": "list",
             "store": {"pbd_questionconfig": [{"id": 1, "type": "adm_questions", "versionstatus": "A", "version": 1},
                                              {"id": 2, "type": "adm_questions", "versionstatus": "B", "version": 1, "srcconfigid": "5"},
                                              {"id": 3, "type": "adm_questions", "versionstatus": "A", "version": 2, "srcconfigid": "5"},
                                              {"id": 5, "type": "adm_questions", "versionstatus": "B", "version": 0},
                                              {"id": 4, "type": "other", "versionstatus": "A"}]%s},
             "actions": [{"select": %s}, {"itemClick": "toolbarap", "item": "%s"}]}""";

    @Test
    void questionsConfigChangeMakesTheNextVersion() {
        // The extra entry is an enabled conversion rule from the config form to itself; config 1
        // is selected and configchange clicked.
        JSONObject result = run(String.format(QUESTIONS,
                ", \"botp_convertrule\": [{\"id\": 1, \"source\": \"pbd_questionconfig\", \"target\": \"pbd_questionconfig\", \"enable\": true}]",
                "[1]", "configchange"));
        // On opening the list shows only ids 1 and 3, the adm_questions rows with versionstatus A;
        // id 4 has that status but another type.
        assertEquals(List.of(1L, 3L), record(result, 0, "rows").getJSONArray("ids"));
        JSONArray saved = result.getJSONObject("store").getJSONObject("saved").getJSONArray("pbd_questionconfig");
        JSONObject next = saved.getJSONObject(0);
        // The first saved row is the new config: config 1's version 1 plus one gives 2, and as
        // config 1 has no srcconfigid the copy points back to 1 itself.
        assertEquals(2, next.getIntValue("version"));
        assertEquals("1", next.getString("srcconfigid"));
        // The second saved row takes versionstatus B.
        assertEquals("B", saved.getJSONObject(1).getString("versionstatus"));
        JSONObject shown = record(result, 2, "showForm");
        // The click opens the new config by its saved id with configchange set to 1, and the list
        // is refreshed.
        assertEquals(next.getLong("id"), shown.getJSONObject("params").getLong("pkId"));
        assertEquals("1", shown.getJSONObject("params").getString("configchange"));
        assertEquals("refresh", records(result, 2, "operation").get(0).getString("key"));
    }

    @Test
    void questionsConfigChangeNeedsOneRowAndAnEnabledRoute() {
        // Without the conversion rule the same click raises an exception naming the route; with
        // two rows selected, viewhistory notifies and cancels.
        JSONObject noRoute = run(String.format(QUESTIONS, "", "[1]", "configchange"));
        assertEquals("No enabled conversion route from pbd_questionconfig to pbd_questionconfig. ", record(noRoute, 2, "exception").getString("text"));
        JSONObject two = run(String.format(QUESTIONS, "", "[1, 3]", "viewhistory"));
        assertEquals("不支持批量处理，请选择一行。", record(two, 2, "notification").getString("text"));
        assertTrue(record(two, 2, "operation").getBooleanValue("cancelled"));
    }

    @Test
    void questionsHistoryListsEveryVersionOfTheChain() {
        // Config 3 has srcconfigid 5, so its history is config 5 plus every config whose
        // srcconfigid is 5, that is ids 2, 3 and 5, shown in the version list form.
        JSONObject shown = record(run(String.format(QUESTIONS, "", "[3]", "viewhistory")), 2, "showForm");
        assertEquals("pbd_questionconfig_ver", shown.getJSONObject("list").getString("billFormId"));
        assertEquals(List.of("id in [2, 3, 5]"), shown.getJSONArray("filters"));
    }
}
