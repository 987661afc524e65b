/*
 * Tests registration and configuration editors by formatting JSON script templates and reading
 * each step's records, the final data and the store's saved rows. The access registration cases
 * cover opening, code requests, the request limit, the code check on submit, and the resend
 * countdown. The other editors tested are the supplier registration config and its version, the
 * table config, the list status bill filter, and the supplier page config.
 */
package kd.scm.pbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.ScriptTest;

/** Access registration, supplier page and registration configs, list status and table configs. */
class RegistrationTest extends ScriptTest {

    /**
     * Four placeholders, in order: params, the tenant login config value, data and actions. The
     * config value is itself a JSON string or null, so its content is escaped twice.
     */
    private static final String REGISTER = """
            {"form": "adm_accessregister", "plugins": ["kd.scm.pbd.formplugin.edit.PbdAccessRegisterEditPlugin"], "params": %s,
             "store": {"mc_data": [{"id": 1, "key": "_tenant_login_config_values_", "value": %s}]},
             "data": %s, "actions": %s}""";

    /**
     * Uses empty params and a null login config.
     */
    private static JSONObject register(String data, String actions) {
        return run(String.format(REGISTER, "{}", "null", data, actions));
    }

    @Test
    void registerOpensWithAgreementAndTenantLogo() {
        // Agreeing at open gives six visible keys, the isagreed enable record and isagreed true.
        // The logo path is returned with the host base prefixed to it.
        JSONObject result = run(String.format(REGISTER, "{\"agree\": \"true\"}", "\"{\\\"lefttoplogoimg\\\": \\\"/logo/a.png\\\"}\"", "{}", "[]"));
        assertEquals(6, record(result, 0, "visible").getJSONArray("keys").size());
        assertEquals("isagreed", record(result, 0, "enable").getJSONArray("keys").getString(0));
        assertTrue(result.getJSONObject("data").getBooleanValue("isagreed"));
        assertEquals("http://localhost:8080/ierp/logo/a.png", record(result, 0, "url").getString("url"));
        // A config value that does not parse gives the no-data notification and no enable record.
        result = run(String.format(REGISTER, "{}", "\"not json\"", "{}", "[]"));
        assertEquals("调用租户管理中心失败，无有效数据。", record(result, 0, "notification").getString("text"));
        assertNull(record(result, 0, "enable"));
    }

    @Test
    void getCodeChecksTheAccountFirst() {
        // verifytype "1" checks the phone and "2" checks the email. An empty phone fails at step 1
        // and opens no form.
        JSONObject result = register("{\"verifytype\": \"1\"}", "[{\"click\": \"getmsg\"}]");
        assertEquals("请按要求填写“手机号”。", record(result, 1, "notification").getString("text"));
        assertNull(record(result, 1, "showForm"));
        // The email without "@" is quoted back in the format message.
        result = register("{\"verifytype\": \"2\", \"email\": \"li-at-x\"}", "[{\"click\": \"getmsg\"}]");
        assertEquals("手机号/邮箱格式不正确：li-at-x", record(result, 1, "notification").getString("text"));
        // A "+1-" number is accepted and opens the image-code form, whose close callback is
        // verifycode.
        result = register("{\"verifytype\": \"1\", \"phone\": \"+1-5551234567\"}", "[{\"click\": \"getmsg\"}]");
        assertEquals("adm_getverifycodeimg", record(result, 1, "showForm").getString("formId"));
        assertEquals("verifycode", record(result, 1, "showForm").getString("closeCallBack"));
        // a landline after "+86" with no hyphen between them loses only the prefix
        result = register("{\"verifytype\": \"1\", \"phone\": \"+8610-1234567\"}", "[{\"click\": \"getmsg\"}]");
        assertEquals("adm_getverifycodeimg", record(result, 1, "showForm").getString("formId"));
    }

    @Test
    void getCodeIsRefusedAfterSixTriesInThreeMinutes() {
        // Seven clicks on the same email. The count of steps whose JSON contains showForm is six,
        // and the seventh click, at step 7, is refused with no form.
        JSONObject result = register("{\"verifytype\": \"2\", \"email\": \"busy@x.com\"}", "[" + "{\"click\": \"getmsg\"},".repeat(6) + "{\"click\": \"getmsg\"}]");
        assertEquals(6, result.getJSONArray("steps").stream().filter(step -> ((JSONObject) step).toString().contains("showForm")).count());
        assertEquals("操作频繁，请稍后再试。", record(result, 7, "notification").getString("text"));
        assertNull(record(result, 7, "showForm"));
    }

    @Test
    void codeSentAfterTheImageCheckIsCheckedOnSubmit() {
        // Closing the image form with no data at step 2 produces no records. Closing it with true
        // at step 3 prints the message to the number without its "+86-" prefix and starts the
        // progress bar.
        JSONObject sent = register("{\"verifytype\": \"1\", \"phone\": \"+86-13900000001\"}",
                "[{\"click\": \"getmsg\"}, {\"closed\": \"verifycode\"}, {\"closed\": \"verifycode\", \"returnData\": true}]");
        assertTrue(sent.getJSONArray("steps").getJSONObject(2).getJSONArray("records").isEmpty());
        String printed = sent.getJSONArray("steps").getJSONObject(3).getJSONArray("printed").getString(0);
        assertTrue(printed.startsWith("message to 13900000001: 您正在进行注册操作，验证码："), printed);
        assertEquals("progressStart", records(sent, 3, "progressStart").get(0).getString("type"));
        // The data text closes the data object early and adds a sibling "cache" key to the script.
        // The expected code is stored under the bare phone number, without "+86-".
        String code = "482913";
        String submit = "[{\"set\": \"validate\", \"value\": \"%s\"}, {\"operate\": \"submit\"}]";
        String data = "{\"verifytype\": \"1\", \"phone\": \"+86-13700001234\", \"name\": \"%s\"}, \"cache\": {\"verifyCodeExpire\": {\"13700001234\": \"" + code + "\"}}";
        // The submit is at step 2, after the validate value is set at step 1.
        assertFalse(record(register(String.format(data, "Li"), String.format(submit, code)), 2, "operation").getBooleanValue("cancelled"));
        // A wrong code gives the error message plus a second message of kind Permission, and
        // cancels the submit.
        JSONObject wrong = register(String.format(data, "Li"), String.format(submit, "000000"));
        assertEquals("验证码错误。", record(wrong, 2, "message").getString("text"));
        assertEquals("Permission", records(wrong, 2, "message").get(1).getString("kind"));
        assertTrue(record(wrong, 2, "operation").getBooleanValue("cancelled"));
        // "Administrator" is refused although the message quotes "administrator", so the name
        // check ignores case.
        JSONObject admin = register(String.format(data, "Administrator"), String.format(submit, code));
        assertEquals("不能注册用户名为“administrator”的用户。", record(admin, 2, "notification").getString("text"));
    }

    @Test
    void resendCountdownEndsAfterSixtyTicks() {
        // Steps 3 to 62 are the 60 ticks. The first tick shows 1, and the 59th tick, at step 61,
        // has not stopped. The 60th tick sets 100, stops the bar and re-enables getmsg.
        JSONObject result = register("{\"verifytype\": \"2\", \"email\": \"tick@x.com\"}",
                "[{\"click\": \"getmsg\"}, {\"closed\": \"verifycode\", \"returnData\": true}" + ", {\"progress\": \"progressbarap\"}".repeat(60) + "]");
        assertEquals(1, record(result, 3, "progress").getIntValue("value"));
        assertNull(record(result, 61, "progressStop"));
        assertEquals(100, record(result, 62, "progress").getIntValue("value"));
        assertEquals("progressbarap", record(result, 62, "progressStop").getString("key"));
        assertEquals("getmsg", record(result, 62, "enable").getJSONArray("keys").getString(0));
        assertTrue(record(result, 62, "enable").getBooleanValue("value"));
    }

    /**
     * %1$s reuses the form as the store table name. Record 5 holds a saved condition isforeign =
     * true. The actions set a province.name "like" condition on the grid and then save.
     */
    private static final String REG_CONFIG = """
            {"form": "%s", "plugins": ["kd.scm.pbd.formplugin.edit.%s"], "kind": "base", "status": "%s", "pkId": 5, "params": %s,
             "store": {"%1$s": [{"id": 5, "number": "C1", "filter_tag": "{\\"filterRow\\": [{\\"fieldName\\": \\"isforeign\\", \\"compareType\\": \\"=\\", \\"value\\": [{\\"value\\": true}]}]}"}]},
             "actions": [{"filterGrid": "filtergrid", "condition": {"filterRow": [{"fieldName": "province.name", "compareType": "like", "value": [{"value": "Gu"}]}]}},
                         {"operate": "save"}]}""";

    @Test
    void regConfigFiltersOnRegistrationFieldsAndSavesTheCondition() {
        // In ADDNEW, the grid targets adm_supplierreg with four filter field keys. The save writes
        // the grid's province.name condition over the stored one.
        JSONObject result = run(String.format(REG_CONFIG, "pbd_supplierregconfig", "PbdSupplierRegConfigEdit", "ADDNEW", "{}"));
        assertEquals("adm_supplierreg", record(result, 0, "filterEntity").getString("entityNumber"));
        assertEquals("[\"province\",\"province.name\",\"suppliertype\",\"isforeign\"]", record(result, 0, "filterFieldKeys").getString("fieldKeys"));
        List<Object> columns = record(result, 0, "filterColumns").getJSONArray("fieldNames");
        assertEquals(List.of("name", "societycreditcode", "province", "province.number", "province.name"), columns.subList(0, 5));
        assertEquals(List.of("suppliertype", "isforeign"), columns.subList(columns.size() - 2, columns.size()));
        assertTrue(record(result, 0, "enable").getBooleanValue("value"));
        String saved = result.getJSONObject("store").getJSONObject("saved").getJSONArray("pbd_supplierregconfig").getJSONObject(0).getString("filter_tag");
        assertEquals("province.name", JSONObject.parseObject(saved).getJSONArray("filterRow").getJSONObject(0).getString("fieldName"));
    }

    @Test
    void savedRegConfigShowsItsConditionLockedUnlessChanging() {
        // In EDIT, the stored isforeign condition is shown disabled and hidden. A configchange
        // parameter of 1 enables it again.
        JSONObject result = run(String.format(REG_CONFIG, "pbd_supplierregconfig", "PbdSupplierRegConfigEdit", "EDIT", "{}"));
        assertEquals("isforeign", record(result, 0, "filterCondition").getJSONObject("condition").getJSONArray("filterRow").getJSONObject(0).getString("fieldName"));
        assertFalse(record(result, 0, "enable").getBooleanValue("value"));
        assertFalse(record(result, 0, "visible").getBooleanValue("value"));
        result = run(String.format(REG_CONFIG, "pbd_supplierregconfig", "PbdSupplierRegConfigEdit", "EDIT", "{\"configchange\": 1}"));
        assertTrue(record(result, 0, "enable").getBooleanValue("value"));
    }

    @Test
    void regConfigVersionShowsAllRegistrationColumnsAndTheSavedCondition() {
        // The version plugin sends two column records covering more registration fields, shows the
        // stored condition, and sends no field-key limit.
        JSONObject result = run(String.format(REG_CONFIG, "pbd_supplierregconfig_ver", "PbdSupplierRegConfigVerEdit", "EDIT", "{}"));
        assertEquals(2, records(result, 0, "filterColumns").size());
        assertTrue(record(result, 0, "filterColumns").getJSONArray("fieldNames").containsAll(List.of("number", "isagreed", "regcapital", "province.name")));
        assertEquals("isforeign", record(result, 0, "filterCondition").getJSONObject("condition").getJSONArray("filterRow").getJSONObject(0).getString("fieldName"));
        assertNull(record(result, 0, "filterFieldKeys"));
    }

    /**
     * Business object 1 is pm_order, and the stored condition is qty > 5. The merge row has a key,
     * the split row has an empty key, and of the sum rows only the first has a stored
     * sumparamtype.
     */
    private static final String TABLE_CONFIG = """
            {"form": "pbd_tableconfig", "plugins": ["kd.scm.pbd.formplugin.edit.PbdTableConfigEdit"], "kind": "bill", "status": "EDIT", "pkId": 7,
             "store": {"bos_entityobject": [{"id": 1, "number": "pm_order"}, {"id": 2, "number": "bd_supplier"}],
                       "pbd_tableconfig": [{"id": 7, "bizobject": 1, "condition": "{\\"filterRow\\": [{\\"fieldName\\": \\"qty\\", \\"compareType\\": \\">\\", \\"value\\": [{\\"value\\": 5}]}]}",
                          "mergeentryentity": [{"mergefieldkey": "orderdate"}], "splitentryentity": [{"splitfieldkey": ""}], "sumentryentity": [{"sumfieldkey": "amount", "sumparamtype": "9"}, {"sumfieldkey": "qty"}]}]},
             "actions": %s}""";

    @Test
    void tableConfigOffersTheBusinessObjectFieldsAndItsSavedCondition() {
        // Step 0 sends five combo records, the first holding pm_order fields such as billno and
        // billentry.qty. The merge row gets type "2" from its field. The sum row's stored "9" is
        // kept, and the sum row with no type gets "1".
        JSONObject result = run(String.format(TABLE_CONFIG, "[]"));
        assertEquals("pm_order", record(result, 0, "filterEntity").getString("entityNumber"));
        assertEquals(5, records(result, 0, "comboItems").size());
        assertEquals("{\"caption\":\"Order No\",\"value\":\"billno\"}", record(result, 0, "comboItems").getJSONArray("items").getString(1));
        assertTrue(record(result, 0, "comboItems").getJSONArray("items").toString().contains("\"billentry.qty\""));
        assertEquals(">", record(result, 0, "filterCondition").getJSONObject("condition").getJSONArray("filterRow").getJSONObject(0).getString("compareType"));
        JSONObject data = result.getJSONObject("data");
        assertEquals("2", data.getJSONArray("mergeentryentity").getJSONObject(0).getString("mergeparamtype"));
        assertEquals("9", data.getJSONArray("sumentryentity").getJSONObject(0).getString("sumparamtype"));
        assertEquals("1", data.getJSONArray("sumentryentity").getJSONObject(1).getString("sumparamtype"));
    }

    @Test
    void tableConfigFieldsFollowTheBusinessObjectAndSaveTheCondition() {
        // Choosing billentry.material yields split type "0" and the name "material", the part
        // after the dot. Choosing supplier yields merge type "3" and prokey "supplier".
        JSONObject data = run(String.format(TABLE_CONFIG, """
                [{"set": "splitfieldkey", "value": "billentry.material", "row": 0}, {"set": "mergefieldkey", "value": "supplier", "row": 0}]"""))
                .getJSONObject("data");
        assertEquals("0", data.getJSONArray("splitentryentity").getJSONObject(0).getString("splitparamtype"));
        assertEquals("material", data.getJSONArray("splitentryentity").getJSONObject(0).getString("splitfieldname"));
        JSONObject merge = data.getJSONArray("mergeentryentity").getJSONObject(0);
        assertEquals("3", merge.getString("mergeparamtype"));
        assertEquals("supplier", merge.getString("mergeprokey"));
        // Step 1 switches the object to 2, and the filter targets bd_supplier. Step 2 clears it,
        // which sends five combo records with empty items and clears the merge key. The save
        // copies the grid's condition into condition_tag.
        JSONObject result = run(String.format(TABLE_CONFIG, """
                [{"set": "bizobject", "value": 2}, {"set": "bizobject", "value": null},
                 {"filterGrid": "filtergridap", "condition": {"filterRow": [{"fieldName": "qty", "compareType": "=", "value": [{"value": 1}]}]}},
                 {"operate": "save"}]"""));
        assertEquals("bd_supplier", record(result, 1, "filterEntity").getString("entityNumber"));
        assertEquals(5, records(result, 2, "comboItems").size());
        assertTrue(record(result, 2, "comboItems").getJSONArray("items").isEmpty());
        assertNull(result.getJSONObject("data").getJSONArray("mergeentryentity").getJSONObject(0).get("mergefieldkey"));
        assertEquals("=", JSONObject.parseObject(result.getJSONObject("data").getString("condition_tag"))
                .getJSONArray("filterRow").getJSONObject(0).getString("compareType"));
    }

    /**
     * Two placeholders: the sourcebill id and billfilterjson_tag, given as a JSON string or null.
     * The actions are the click at step 1, a close with an expression at step 2, and a close with
     * an empty string at step 3.
     */
    private static final String LIST_STATUS = """
            {"form": "pbd_liststatus", "plugins": ["kd.scm.pbd.formplugin.edit.PbdListStatusEditPlugin"],
             "store": {"bos_billmainentity": [{"id": 1, "number": "pm_purorderbill"}]}, "data": {"sourcebill": %s, "billfilterjson_tag": %s},
             "actions": [{"click": "billfilter"}, {"closed": "billfilter", "returnData": "{\\"expression\\": \\"srcbillno = 'B'\\", \\"exprTran\\": \\"Source no. = B\\"}"},
                         {"closed": "billfilter", "returnData": ""}]}""";

    @Test
    void listStatusBillFilterOpensTheConditionEditorOnTheSourceBill() {
        // The stored filterRow is passed to pbd_condition wrapped under filterCondition. The tree
        // nodes include entry fields such as orderentry.srcentryid.
        JSONObject result = run(String.format(LIST_STATUS, 1, "\"{\\\"filterRow\\\": [{\\\"fieldName\\\": \\\"srcbillno\\\"}]}\""));
        JSONObject params = record(result, 1, "showForm").getJSONObject("params");
        assertEquals("pbd_condition", record(result, 1, "showForm").getString("formId"));
        assertEquals("pm_purorderbill", params.getString("entitynumber"));
        assertEquals("srcbillno", JSONObject.parseObject(params.getString("formula")).getJSONObject("filterCondition").getJSONArray("filterRow")
                .getJSONObject(0).getString("fieldName"));
        assertTrue(params.getString("treenodes").contains("\"orderentry.srcentryid\""));
        // The step 3 close with an empty string leaves the step 2 text and expression in place.
        assertEquals("Source no. = B", result.getJSONObject("data").getString("billfilter"));
        assertTrue(result.getJSONObject("data").getString("billfilterjson_tag").contains("srcbillno = 'B'"));
        // A stored expression is passed to the condition editor unchanged.
        params = record(run(String.format(LIST_STATUS, 1, "\"{\\\"expression\\\": \\\"a = 1\\\"}\"")), 1, "showForm").getJSONObject("params");
        assertEquals("a = 1", JSONObject.parseObject(params.getString("formula")).getString("expression"));
        // Renaming the stored entity to pbd_monitorscheme gives its tree nodes, with checkitem
        // included and cardcomponent absent.
        params = record(run(String.format(LIST_STATUS, 1, "null").replace("pm_purorderbill", "pbd_monitorscheme")), 1, "showForm").getJSONObject("params");
        assertTrue(params.getString("treenodes").contains("\"entryentity.checkitem\""));
        assertFalse(params.getString("treenodes").contains("cardcomponent"));
        // With no sourcebill, step 1 notifies and opens no form.
        result = run(String.format(LIST_STATUS, "null", "null"));
        assertEquals("请先输入“所属单据”。", record(result, 1, "notification").getString("text"));
        assertNull(record(result, 1, "showForm"));
    }

    /**
     * Placeholders, in order: form, params, isforeign and issuerfiid. Template 30 applies when
     * isforeign = true. Its base tab locks name, requires name and licence, and its bank tab is
     * disabled. Issuer 8 also points to template 30.
     */
    private static final String PAGE_CONFIG = """
            {"form": "%s", "plugins": ["kd.scm.pbd.formplugin.edit.PbdSupplierPageConfigPlugin"], "kind": "bill", "status": "EDIT", "pkId": 1, "params": %s,
             "store": {"adm_supplierreg": [{"id": 1, "isforeign": %s, "issuerfiid": "%s"}], "adm_questions": [{"id": 1, "questionsconfig": 30}],
                       "srm_issuerfi": [{"id": 8, "regtpl": 30}], "bd_qualification_type": [{"id": 4}],
                       "bos_appparameter": [{"id": 1, "app": "srm", "key": "supplierversion", "value": "true"}],
                       "pbd_supplierregconfig": [{"id": 30, "type": "adm_supplierreg", "versionstatus": "A", "enable": "1",
                          "filter_tag": "{\\"filterRow\\": [{\\"fieldName\\": \\"isforeign\\", \\"compareType\\": \\"=\\", \\"value\\": [{\\"value\\": true}]}]}"}],
                       "pbd_questionconfig": [{"id": 30, "entryentity": [{"qualificationtype": 4, "attdescribe": "Licence", "mustprovide": true}], "tabentry": [
                          {"tabno": "tabbase", "tabenable": true, "fieldentry": [{"fieldno": "name", "visible": true, "lock": true, "mustinput": true},
                                                                                 {"fieldno": "licence", "visible": true, "mustinput": true}]},
                          {"tabno": "tabbank", "tabenable": false, "fieldentry": [{"fieldno": "attachmentpanelap", "visible": true}]}]}]},
             "actions": [{"close": true}]}""";

    @Test
    void supplierRegistrationTakesTheTemplateWhoseConditionItMeets() {
        // A foreign supplier meets the condition. Only name is sent as must-input, the lock
        // disables it, tabbank is hidden, and the last visible record lists three keys. The close
        // at step 1 checks for data changes.
        JSONObject result = run(String.format(PAGE_CONFIG, "adm_supplierreg", "{}", true, ""));
        assertEquals("name", record(result, 0, "mustInput").getString("key"));
        assertEquals(1, records(result, 0, "mustInput").size());
        assertFalse(record(result, 0, "enable").getBooleanValue("value"));
        List<JSONObject> visible = records(result, 0, "visible");
        assertEquals("{\"type\":\"visible\",\"keys\":[\"tabbank\"],\"value\":false}", visible.get(visible.size() - 2).toString());
        assertEquals("[\"societycreditcode\",\"regcapital\",\"attachmentpanelap\"]", visible.get(visible.size() - 1).getString("keys"));
        assertTrue(record(result, 1, "close").getBooleanValue("checkDataChange"));
        // A domestic supplier with no issuer matches no template and gets no visible records. With
        // issuer 8, whose regtpl is 30, there are six visible records.
        assertTrue(records(run(String.format(PAGE_CONFIG, "adm_supplierreg", "{}", false, "")), 0, "visible").isEmpty());
        assertEquals(6, records(run(String.format(PAGE_CONFIG, "adm_supplierreg", "{}", false, "8")), 0, "visible").size());
    }

    @Test
    void questionnairesTakeTheirConfigAndItsPreviewShowsAttachmentsReadOnly() {
        // adm_questions without preview takes template 30 and sends no updateView.
        JSONObject result = run(String.format(PAGE_CONFIG, "adm_questions", "{}", true, ""));
        assertEquals("name", record(result, 0, "mustInput").getString("key"));
        assertNull(record(result, 0, "updateView"));
        // Preview with configid 30 copies the attachment row from the question config and
        // refreshes attachentry. The last visible record names the four toolbar buttons, and the
        // close skips the data-change check.
        result = run(String.format(PAGE_CONFIG, "adm_questions", "{\"preview\": true, \"configid\": 30}", true, ""));
        JSONObject attachment = result.getJSONObject("data").getJSONArray("attachentry").getJSONObject(0);
        assertEquals("Licence", attachment.getString("attdescribe"));
        assertEquals(4L, attachment.getLongValue("qualificationtype"));
        assertEquals("attachentry", record(result, 0, "updateView").getString("key"));
        List<JSONObject> visible = records(result, 0, "visible");
        assertEquals("[\"bar_save\",\"bar_submit\",\"bar_unsubmit\",\"bar_audit\"]", visible.get(visible.size() - 1).getString("keys"));
        assertFalse(record(result, 1, "close").getBooleanValue("checkDataChange"));
    }
}
