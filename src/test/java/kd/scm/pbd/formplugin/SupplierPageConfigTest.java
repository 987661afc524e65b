/*
 * Exercises the PbdSupplierPageConfigEdit plugin on three config forms through one CONFIG script.
 * The config helper picks the pkId that loads a stored row, and fields reads a column of a tab's
 * field grid. The cases cover rebuilding the tab and field grids from the configured form's layout
 * on new and saved configs. They also cover copying chosen fields into other configs, attachments
 * pulled in from qualification types, the filter grid saved as a condition and a query filter, and
 * the preview that opens the configured form with PbdSupplierPageConfigPlugin applying the saved
 * config. Steps are indexed with the load at 0 and one step per action after it.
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
import kd.bos.orm.query.QFilter;

/** The supplier page config edit form: its tab and field grids from the configured form's layout, field sync, filter, attachments and preview. */
class SupplierPageConfigTest extends ScriptTest {

    /**
     * The slots, in order, are form, status, pkId, params, data and actions. Row 30 is the config
     * under edit, and it includes a field gone that is missing from the layout. Rows 31 and 32 are
     * sync targets with tabbase at different positions. Row 40 is a page config holding an
     * isforeign condition. Qualification type 4 links attachment 7 and type 5 links none.
     */
    private static final String CONFIG = """
            {"form": "%s", "plugins": ["kd.scm.pbd.formplugin.edit.PbdSupplierPageConfigEdit"], "kind": "base", "status": "%s", "pkId": %s, "params": %s,
             "store": {"pbd_questionconfig": [
                 {"id": 30, "type": "adm_supplierreg", "tabentry": [{"tabid": "pgBase", "tabno": "tabbase", "tabenable": true, "fieldentry": [
                     {"fieldid": "fName", "fieldno": "name", "visible": false, "lock": true, "mustinput": true},
                     {"fieldid": "fCode", "fieldno": "societycreditcode", "visible": false, "lock": false, "mustinput": true},
                     {"fieldid": "fCapital", "fieldno": "regcapital", "visible": true}, {"fieldid": "fGone", "fieldno": "gone", "visible": true}]}]},
                 {"id": 31, "tabentry": [{"tabno": "tabbank"}, {"tabno": "tabbase", "fieldentry": [{"fieldno": "name", "fieldname": "Old"}, {"fieldno": "regcapital"}]}]},
                 {"id": 32, "tabentry": [{"tabno": "tabbase", "fieldentry": [{"fieldno": "regcapital"}]}]}],
               "pbd_supplierpageconfig": [{"id": 40, "type": "adm_supplierreg", "conditiontext_tag":
                   "{\\"filterRow\\": [{\\"fieldName\\": \\"isforeign\\", \\"compareType\\": \\"=\\", \\"value\\": [{\\"value\\": true}]}]}"}],
               "bd_attachment": [{"id": 7, "name": "licence.pdf"}], "bd_qualification_type": [{"id": 4, "qualificationattach": [7]}, {"id": 5}]},
             "data": %s, "actions": %s}""";

    /**
     * A new form gets a null pkId. Otherwise pbd_questionconfig loads row 30 and any other form
     * loads row 40, so config("pbd_supplierpageconfig", "EDIT", ...) edits row 40.
     */
    private static JSONObject config(String form, String status, String params, String data, String actions) {
        return run(String.format(CONFIG, form, status, status.equals("ADDNEW") ? "null" : form.equals("pbd_questionconfig") ? "30" : "40", params, data, actions));
    }

    /**
     * Values are read as strings, so a boolean comes back as "true" or "false" and a missing value
     * as null.
     */
    private static List<String> fields(JSONObject tab, String key) {
        return tab.getJSONArray("fieldentry").stream().map(row -> ((JSONObject) row).getString(key)).collect(Collectors.toList());
    }

    @Test
    void newConfigListsTheVisibleTabsAndFieldsOfTheChosenFormsLayout() {
        // Setting the type on a new config makes the step-0 visible record true and fills the tab
        // grid from that form's layout.
        JSONObject result = config("pbd_questionconfig", "ADDNEW", "{}", "{}", "[{\"set\": \"type\", \"value\": \"adm_supplierreg\"}]");
        assertTrue(record(result, 0, "visible").getBooleanValue("value"));
        JSONArray tabs = result.getJSONObject("data").getJSONArray("tabentry");
        assertEquals(List.of("tabbank", "tabbase"), tabs.stream().map(tab -> ((JSONObject) tab).getString("tabno")).collect(Collectors.toList()));
        JSONObject base = tabs.getJSONObject(1);
        assertEquals(List.of("name", "regcapital", "societycreditcode", "phone"), fields(base, "fieldno"));
        // The fourth field carries a container-qualified name, Contacts.Phone.
        assertEquals("Contacts.Phone", fields(base, "fieldname").get(3));
        assertEquals(List.of(true, false, true, true), fields(base, "visible").stream().map(Boolean::valueOf).collect(Collectors.toList()));
        assertEquals(List.of(false, false, true, false), fields(base, "lock").stream().map(Boolean::valueOf).collect(Collectors.toList()));
        // The bank tab lists only its attachment panel as a field.
        assertEquals(List.of("attachmentpanelap"), fields(tabs.getJSONObject(0), "fieldno"));
        // Clearing the type refreshes tabentry and then fieldentry, leaving no tabs.
        result = config("pbd_questionconfig", "ADDNEW", "{}", "{\"type\": \"adm_supplierreg\"}", "[{\"set\": \"type\", \"value\": \"\"}]");
        assertEquals(List.of("tabentry", "fieldentry"), records(result, 1, "updateView").stream().map(r -> r.getString("key")).collect(Collectors.toList()));
        assertEquals(0, result.getJSONObject("data").getJSONArray("tabentry").size());
    }

    @Test
    void savedConfigIsRebuiltFromTheLayoutKeepingWhatTheLayoutAllowsAndClosesWithoutAsking() {
        // Editing row 30 rebuilds its grids. The stored field gone is dropped and phone is added
        // in layout order.
        JSONObject result = config("pbd_questionconfig", "EDIT", "{}", "{}", "[{\"close\": true}]");
        assertFalse(record(result, 0, "visible").getBooleanValue("value"));
        JSONArray tabs = result.getJSONObject("data").getJSONArray("tabentry");
        // Tab tabbank was not in row 30, so its tabenable stays unset while tabbase keeps its
        // stored true.
        assertNull(tabs.getJSONObject(0).get("tabenable"));
        JSONObject base = tabs.getJSONObject(1);
        assertTrue(base.getBooleanValue("tabenable"));
        assertEquals(List.of("name", "regcapital", "societycreditcode", "phone"), fields(base, "fieldno"));
        // Compared with the new-config run, name and societycreditcode were stored hidden and stay
        // hidden. regcapital was stored visible but the layout hides it, so it is hidden too.
        assertEquals(List.of("false", "false", "false", "true"), fields(base, "visible"));
        // name keeps its stored lock. societycreditcode was stored unlocked but comes out locked,
        // as the layout has it.
        assertEquals(List.of("true", "false", "true", "false"), fields(base, "lock"));
        assertEquals(List.of("true", "false", "true"), fields(base, "mustinput").subList(0, 3));
        assertNull(fields(base, "mustinput").get(3));
        // Closing is step 1, and it does not check for data changes.
        assertFalse(record(result, 1, "close").getBooleanValue("checkDataChange"));
        // A configchange parameter of 1 turns the step-0 visible record back to true.
        assertTrue(record(config("pbd_questionconfig", "EDIT", "{\"configchange\": 1}", "{}", "[]"), 0, "visible").getBooleanValue("value"));
    }

    @Test
    void syncFieldsCopiesTheChosenFieldsIntoTheSameTabOfEveryPickedConfig() {
        // Tab row 1 is tabbase, and field rows 0 and 3 are name and phone. The toolbar click at
        // step 4 opens a list to pick targets, and closing it with rows 31 and 32 runs the copy at
        // step 5.
        JSONObject result = config("pbd_questionconfig", "EDIT", "{}", "{}", """
                [{"selectRows": "tabentry", "rows": [1]}, {"rowClick": "tabentry", "row": 1}, {"selectRows": "fieldentry", "rows": [0, 3]},
                 {"itemClick": "advcontoolbarap1", "item": "synfieldsconfig"}, {"closed": "synfieldsconfig", "selectedRows": [31, 32]}]""");
        JSONObject shown = record(result, 4, "showForm");
        assertEquals("pbd_questionconfig", shown.getJSONObject("list").getString("billFormId"));
        assertTrue(shown.getJSONObject("list").getBooleanValue("multiSelect"));
        assertEquals("synfieldsconfig", shown.getJSONObject("params").getString("param"));
        // The picker list is filtered to the ids 30, 31 and 32.
        assertEquals(List.of("id in [30, 31, 32]"), shown.getJSONArray("filters"));
        assertEquals("字段配置同步成功。", record(result, 5, "notification").getString("text"));
        JSONArray saved = result.getJSONObject("store").getJSONObject("saved").getJSONArray("pbd_questionconfig");
        JSONObject first = saved.getJSONObject(0).getJSONArray("tabentry").getJSONObject(1);
        // In row 31 the existing name entry is overwritten in place, replacing the stored
        // fieldname Old with Name. regcapital is kept, and phone is appended.
        assertEquals(List.of("name", "regcapital", "phone"), fields(first, "fieldno"));
        assertEquals(List.of("Name", "", "Contacts.Phone"), fields(first, "fieldname"));
        assertEquals(List.of("true", "false", "false"), fields(first, "mustinput"));
        // the target's tab of the same tabno takes the fields, wherever it lists it
        assertEquals(List.of("regcapital", "phone", "name"), fields(saved.getJSONObject(1).getJSONArray("tabentry").getJSONObject(0), "fieldno"));
    }

    @Test
    void qualificationTypeBringsItsAttachmentsWhichSaveUploadsAgain() {
        // Row 1 gets type 4, which has attachment 7, and row 0 gets type 5, which has none. The
        // save at step 3 stores the attachment. Clearing row 1's type at step 4 drops its
        // attachments, and the list operation at step 5 opens the type list.
        JSONObject result = config("pbd_questionconfig", "ADDNEW", "{}", "{\"entryentity\": [{}, {}]}", """
                [{"set": "qualificationtype", "value": 4, "row": 1}, {"set": "qualificationtype", "value": 5, "row": 0}, {"operate": "save"},
                 {"set": "qualificationtype", "value": null, "row": 1}, {"operate": "qualificationtypelist"}]""");
        // Setting row 1's type at step 1 refreshes the entryentity grid.
        assertEquals("entryentity", record(result, 1, "updateView").getString("key"));
        JSONObject saved = result.getJSONObject("store").getJSONObject("saved");
        // The save writes a new attachment row (id 100001) with attachment 7's name, and row 1's
        // qualificationatt points at that new id rather than at 7.
        assertEquals("{\"id\":100001,\"name\":\"licence.pdf\"}", saved.getJSONArray("bd_attachment").getJSONObject(0).toString());
        JSONObject row = saved.getJSONArray("pbd_questionconfig").getJSONObject(0).getJSONArray("entryentity").getJSONObject(1);
        assertEquals(100001L, row.getJSONArray("qualificationatt").getJSONObject(0).getLongValue("fbasedataid"));
        assertNull(result.getJSONObject("data").getJSONArray("entryentity").getJSONObject(1).get("qualificationatt"));
        assertEquals("bd_qualification_type", record(result, 5, "showForm").getJSONObject("list").getString("billFormId"));
        // pbd_supplierregconfig links its saved row to the newly saved attachment in the same way.
        saved = config("pbd_supplierregconfig", "ADDNEW", "{}", "{\"entryentity\": [{}]}", """
                [{"set": "qualificationtype", "value": 4, "row": 0}, {"operate": "save"}]""").getJSONObject("store").getJSONObject("saved");
        assertEquals(saved.getJSONArray("bd_attachment").getJSONObject(0).getLongValue("id"), saved.getJSONArray("pbd_supplierregconfig")
                .getJSONObject(0).getJSONArray("entryentity").getJSONObject(0).getJSONArray("qualificationatt").getJSONObject(0).getLongValue("fbasedataid"));
    }

    @Test
    void pageConfigFilterIsShownForTheFormAndSavedAsConditionAndQueryFilter() {
        // Loading row 40 sets the filter grid to the adm_supplierreg entity and shows the stored
        // isforeign condition. The grid action then replaces that condition before the save at
        // step 2.
        JSONObject result = config("pbd_supplierpageconfig", "EDIT", "{}", "{}", """
                [{"filterGrid": "filtergridap", "condition": {"filterRow": [{"fieldName": "regcapital", "compareType": ">", "value": [{"value": 5}]}]}},
                 {"operate": "save"}]""");
        assertEquals("adm_supplierreg", record(result, 0, "filterEntity").getString("entityNumber"));
        assertTrue(record(result, 0, "filterColumns").getJSONArray("fieldNames").contains("isforeign"));
        assertEquals("isforeign", records(result, 0, "filterCondition").get(1).getJSONObject("condition").getJSONArray("filterRow")
                .getJSONObject(0).getString("fieldName"));
        JSONObject saved = result.getJSONObject("store").getJSONObject("saved").getJSONArray("pbd_supplierpageconfig").getJSONObject(0);
        assertTrue(saved.getString("conditiontext_tag").contains("\"fieldName\":\"regcapital\""));
        // filtertext_tag holds a serialized QFilter built from the grid condition. Deserialized,
        // it prints as "regcapital > 5".
        assertEquals("regcapital > 5", QFilter.fromSerializedString(saved.getString("filtertext_tag")).toString());
        assertEquals("updateView", record(result, 2, "updateView").getString("type"));
        // Changing the type to adm_accessregister points the filter grid at that entity, whose
        // columns lack regcapital. The save then stores no query filter.
        result = config("pbd_supplierpageconfig", "EDIT", "{}", "{}", "[{\"set\": \"type\", \"value\": \"adm_accessregister\"}, {\"operate\": \"save\"}]");
        assertEquals("adm_accessregister", record(result, 1, "filterEntity").getString("entityNumber"));
        assertFalse(record(result, 1, "filterColumns").getJSONArray("fieldNames").contains("regcapital"));
        assertNull(result.getJSONObject("store").getJSONObject("saved").getJSONArray("pbd_supplierpageconfig").getJSONObject(0).get("filtertext_tag"));
    }

    @Test
    void previewOpensTheSavedConfigsFormWhichAppliesIt() {
        // The first preview comes before any save. Then tab row 1 is enabled and clicked, its
        // field row 0 is made must-input, the config is saved at step 5 and preview is pressed
        // again at step 6.
        JSONObject result = config("pbd_questionconfig", "ADDNEW", "{}", "{\"type\": \"adm_supplierreg\"}", """
                [{"itemClick": "advcontoolbarap1", "item": "preview"}, {"set": "tabenable", "value": true, "row": 1}, {"rowClick": "tabentry", "row": 1},
                 {"set": "mustinput", "value": true, "row": 0}, {"operate": "save"}, {"itemClick": "advcontoolbarap1", "item": "preview"}]""");
        // Previewing an unsaved config only shows a notification asking to save first and then
        // preview.
        assertEquals("请先选择“保存”，再选择“预览”。", record(result, 1, "notification").getString("text"));
        JSONObject shown = record(result, 6, "showForm");
        assertEquals("adm_supplierreg", shown.getString("formId"));
        assertEquals("预览", shown.getString("caption"));
        JSONObject params = shown.getJSONObject("params");
        assertEquals("1", params.getString("preview"));
        // The preview params and the saved row are fed to PbdSupplierPageConfigPlugin on the
        // configured form to see what it applies.
        JSONObject applied = run("""
                {"form": "adm_supplierreg", "plugins": ["kd.scm.pbd.formplugin.edit.PbdSupplierPageConfigPlugin"], "kind": "bill", "params": %s,
                 "store": {"pbd_questionconfig": [%s]}}""".formatted(params, result.getJSONObject("store").getJSONObject("saved")
                .getJSONArray("pbd_questionconfig").getJSONObject(0)));
        assertEquals("name", record(applied, 0, "mustInput").getString("key"));
        // tabbank was never enabled, so its first visible record hides it.
        assertEquals("{\"type\":\"visible\",\"keys\":[\"tabbank\"],\"value\":false}", records(applied, 0, "visible").get(0).toString());
        // A config saved without a type leaves a single record at the preview step.
        result = config("pbd_questionconfig", "ADDNEW", "{}", "{}", "[{\"operate\": \"save\"}, {\"itemClick\": \"advcontoolbarap1\", \"item\": \"preview\"}]");
        assertEquals(1, result.getJSONArray("steps").getJSONObject(2).getJSONArray("records").size());
    }
}
