/*
 * Drives the monitor-result form plugins and the scheduled monitoring task through scripted
 * ScriptTest runs, then checks what those runs record. Each script combines the shared STORE
 * fixture with a form id, one plugin class, an ordered params object and a list of actions. record
 * and records read the result by step: step 0 holds what the form did on opening, and step n holds
 * what the n-th action produced. cardParams and the head-card test take the params the display
 * hands its embedded cards and reopen those cards with them. Some tests rewrite STORE with
 * String.replace, so their setups depend on its exact wording.
 */
package kd.scm.pbd.formplugin.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.Runner;
import kd.bos.host.ScriptTest;
import kd.bos.mvc.form.FormView;

/** The monitor result display (order risk of orders by supplier), its switch, the AI analysis pages and the monitoring cards. */
class MonitorResultPluginsTest extends ScriptTest {

    /**
     * In-memory records keyed by entity, written as a bare "store": {...} member, so callers wrap
     * it in braces before parsing. Result 81 belongs to scheme 91, targets order 11 and has grade
     * 51 (High). Result 82 belongs to scheme 92 and its check has grade 52 (Low); this is how the
     * display tests tell the two apart. Order 11 (amount 100) passes both the indicator filter
     * amount > 50 and the check entry filter amount > 60, while order 12 (amount 20) passes
     * neither.
     */
    static final String STORE = """
            "store": {"bos_entityobject": [{"id": "pm_order", "number": "pm_order"}],
             "bd_supplier": [{"id": 1, "number": "S1", "name": "Acme"}],
             "pm_order": [{"id": 11, "billno": "PO1", "supplier": 1, "amount": 100}, {"id": 12, "billno": "PO2", "supplier": 1, "amount": 20}],
             "pbd_dim": [{"id": 31, "number": "SUP", "name": "Supplier", "type": "1", "entryentity": [{"mappingentity": "pm_order", "mappingfield": "supplier"}]}, {"id": 32, "number": "MAT"}],
             "pbd_indicator": [{"id": 41, "number": "AMT", "name": "Amount", "indicatortype": "1", "bizobject": "pm_order", "filtercondition_tag": "{\\"filterRow\\": [{\\"fieldName\\": \\"amount\\", \\"compareType\\": \\">\\", \\"value\\": [{\\"value\\": 50}]}]}"}],
             "bd_evagrade": [{"id": 51, "name": "High", "color": "#FB2323"}, {"id": 52, "name": "Low", "color": "#1BA854"}],
             "pbd_check_item": [{"id": 22, "name": "Small orders", "dim": 31}, {"id": 21, "number": "CI1", "name": "Big orders", "dim": 31, "type": "1", "assessmentmethod": "2", "checkentry": [{"bizobject": "pm_order", "checkresult": 51, "filtercondition": "amount > 60", "filtercondition_tag": "{\\"filterRow\\": [{\\"fieldName\\": \\"amount\\", \\"compareType\\": \\">\\", \\"value\\": [{\\"value\\": 60}]}]}"}]}],
             "bos_formmeta": [{"id": 7, "number": "pbd_card_headshow"}, {"id": 8, "number": "pbd_card_threshold"}, {"id": 9, "number": "pbd_card_echarts"}],
             "pbd_cardtpl": [{"id": 1, "card": 7}, {"id": 2, "card": 8}, {"id": 3, "card": 9}],
             "pbd_cardcomp": [{"id": 70, "name": "Head", "cardtpl": 1}, {"id": 71, "name": "Threshold", "cardtpl": 2}, {"id": 72, "name": "Chart", "cardtpl": 3, "indicator": 41}, {"id": 73, "name": "Chart2", "cardtpl": 3, "indicator": 41, "enable": "1"}],
             "pbd_monitorscheme": [{"id": 91, "name": "Order risk", "dim": 31, "bizobject": "pm_order", "headcardcomp": 70, "entryentity": [{"checkitem": 21, "cardcomponent": [71, 72]}], "ctrlentry": [{"operation": "submit", "msg": "Risky order"}]}, {"id": 92, "name": "Other", "dim": 31, "bizobject": "pm_order"}],
             "pbd_monitor_result": [{"id": 81, "monitorscheme": 91, "targetid": 11, "risklevel": 51, "ctrlresult_tag": "{\\"operation\\": \\"submit\\"}", "entryentity": [{"checkitem": 21, "dimvalueid": "1", "dimvalue": "Acme", "checkresult": 51, "itemscore": 40, "subentryentity": [{"indicator": 41, "indicatorresult": 100.5, "resultsuffix": "%", "indicatorlevel": 51, "showmsg": "Amount high"}]}]}, {"id": 82, "monitorscheme": 92, "targetid": 11, "entryentity": [{"checkitem": 21, "dimvalueid": "1", "dimvalue": "Acme", "checkresult": 52}]}]}""";

    /**
     * The store and the action list are parsed together with OrderedField, so keys keep their
     * written order; form id, one plugin under kd.scm.pbd.formplugin and params are added
     * afterwards. actions is raw JSON text placed inside the brackets: an empty string gives an
     * empty action list, and a malformed fragment fails in parseObject.
     */
    private static JSONObject script(String form, String plugin, JSONObject params, String actions) {
        JSONObject script = JSON.parseObject("{" + STORE + ", \"actions\": [" + actions + "]}", Feature.OrderedField);
        script.put("form", form);
        script.put("plugins", List.of("kd.scm.pbd.formplugin." + plugin));
        script.put("params", params);
        return script;
    }

    /**
     * Builds an ordered object from alternating name and value arguments, so params("a", 1, "b",
     * 2) gives {"a":1,"b":2}. An odd count throws ArrayIndexOutOfBoundsException on the last name,
     * and a non-String name throws ClassCastException.
     */
    private static JSONObject params(Object... namesAndValues) {
        JSONObject params = new JSONObject(true);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            params.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return params;
    }

    /**
     * Opens the display on results 81 and 82 with dimension value "1"; the assertions expect it to
     * show result 81 of scheme 91 first.
     */
    private static JSONObject display(String actions) {
        return run(script("pbd_monitor_res_display", "PbdMonitorResDisplayPlugin", params("monitorResultIds", "[81, 82]", "dimValueId", "1"), actions)
                .toJSONString());
    }

    /** The params the display hands the check item's card (the second form it shows). */
    private static JSONObject cardParams() {
        // Each call reruns the display, so a caller that edits the returned params never affects
        // another test.
        return records(display(""), 0, "showForm").get(1).getJSONObject("params");
    }

    /**
     * Reads the caption from the zh_CN entry; a control without a name object throws
     * NullPointerException.
     */
    private static String name(JSONObject control) {
        return control.getJSONObject("name").getString("zh_CN");
    }

    /**
     * With no actions, data carries scheme 91's name and supplier 1's name, and the strip's first
     * item reads High 1. The strip colours take High's #FB2323 and append 0F for the background
     * and 80 for the top border. The head card, component 70, is shown first. Check item 21's
     * component 71 uses template 2, whose form is pbd_card_threshold, and component 72 rides along
     * in cacheRelatedCardComps.
     */
    @Test
    void displayOpensResultStripHeadCardAndCheckItemCards() {
        JSONObject result = display("");
        assertEquals("Order risk", result.getJSONObject("data").getString("schemename"));
        assertEquals("Acme", result.getJSONObject("data").getString("dimvaluename"));
        JSONObject strip = record(result, 0, "addControls").getJSONArray("controls").getJSONObject(0);
        assertEquals("High 1", name(strip.getJSONArray("items").getJSONObject(0)));
        assertEquals("#FB23230F", strip.getString("backColor"));
        assertEquals("1px_solid_#FB232380", strip.getJSONObject("style").getJSONObject("border").getString("top"));
        List<JSONObject> shown = records(result, 0, "showForm");
        assertEquals("head_card_70", shown.get(0).getString("targetKey"));
        assertEquals("Head", shown.get(0).getJSONObject("params").getString("HeadCardTitle"));
        assertEquals("pbd_card_threshold", shown.get(1).getString("formId"));
        assertEquals(72, JSON.parseArray(shown.get(1).getJSONObject("params").getString("cacheRelatedCardComps")).getJSONObject(0).getIntValue("cardCompId"));
    }

    /**
     * Step 1 opens the switch dialog; its monitorResSwitchInfo maps scheme to dimension to result
     * id and names 91 as current. Step 2 returns a choice of scheme 92, so the display loads
     * result 82 and the strip reads Low 1, the grade of that result's check.
     */
    @Test
    void displaySwitchOpensTheDialogAndItsChoiceShowsThatResult() {
        JSONObject result = display("""
                {"operate": "switch"}, {"closed": "cb_switch", "returnData": "{\\"schemeId2DimId2ResultIdMap\\": {\\"91\\": {\\"31\\": 81},
                 \\"92\\": {\\"31\\": 82}}, \\"currentMonitorSchemeId\\": 92, \\"currentDimId\\": 31, \\"currentDimValueId\\": \\"1\\"}"}""");
        JSONObject info = JSON.parseObject(record(result, 1, "showForm").getJSONObject("params").getString("monitorResSwitchInfo"));
        assertEquals(82, info.getJSONObject("schemeId2DimId2ResultIdMap").getJSONObject("92").getIntValue("31"));
        assertEquals(91, info.getIntValue("currentMonitorSchemeId"));
        assertEquals(82, result.getJSONObject("data").getIntValue("monitorresultid"));
        assertEquals("Low 1", name(record(result, 2, "addControls").getJSONArray("controls").getJSONObject(0).getJSONArray("items").getJSONObject(0)));
    }

    /**
     * The store is edited so that scheme 91 also lists check item 22 with component 71, result 81
     * gains a Low row for item 22, and scheme 92 gets head card 73. The two items share component
     * 71, yet the third addControls at opening must hold two distinct keys. After the switch, the
     * second deleteControls removes head_card_70 and the new head card goes to head_card_73.
     */
    @Test
    void displayGivesTwoCheckItemsOfOneCardTheirOwnPlacesAndASwitchReplacesTheHeadCard() {
        JSONObject script = script("pbd_monitor_res_display", "PbdMonitorResDisplayPlugin", params("monitorResultIds", "[81, 82]"), """
                {"operate": "switch"}, {"closed": "cb_switch", "returnData": "{\\"schemeId2DimId2ResultIdMap\\": {\\"91\\": {\\"31\\": 81},
                 \\"92\\": {\\"31\\": 82}}, \\"currentMonitorSchemeId\\": 92, \\"currentDimId\\": 31}"}""");
        // Each replace must find its exact target in STORE. String.replace returns the text
        // unchanged otherwise, so rewording STORE would silently drop these additions.
        script.put("store", JSON.parseObject("{" + STORE.replace("[71, 72]}]", "[71, 72]}, {\"checkitem\": 22, \"cardcomponent\": [71]}]")
                .replace("\"Amount high\"}]}]", "\"Amount high\"}]}, {\"checkitem\": 22, \"dimvalueid\": \"1\", \"checkresult\": 52}]")
                .replace("\"name\": \"Other\",", "\"name\": \"Other\", \"headcardcomp\": 73,") + "}").get("store"));
        JSONObject result = run(script.toJSONString());
        List<Object> keys = records(result, 0, "addControls").get(2).getJSONArray("controls").stream().map(control -> ((JSONObject) control).get("key")).toList();
        assertEquals(2, keys.stream().distinct().count());
        assertEquals(List.of("head_card_70"), records(result, 2, "deleteControls").get(1).getJSONArray("keys").toJavaList(String.class));
        assertEquals("head_card_73", record(result, 2, "showForm").getString("targetKey"));
    }

    /**
     * Step 1's callback replaces the result ids with [82] and updates the view. Step 2 redraws the
     * strip from result 82, which reads Low 1. Step 3, the vector_close click, closes the page.
     */
    @Test
    void displayCallBackIdsRefreshStripAndClose() {
        JSONObject result = display("""
                {"clientCallBack": "monitorResultIds", "param": {"actonResult": "[82]"}}, {"operate": "showcheckresultdisplayinfo"},
                {"click": "vector_close"}""");
        assertNotNull(record(result, 1, "updateView"));
        assertEquals("Low 1", name(record(result, 2, "addControls").getJSONArray("controls").getJSONObject(0).getJSONArray("items").getJSONObject(0)));
        assertNotNull(record(result, 3, "close"));
    }

    /**
     * The parentPageId callback ties the display to parent bill order 11, and redo monitors it
     * again under scheme 91. Amount 100 passes the amount > 60 entry, so the check gets grade 51,
     * and the submit control row becomes ctrl true with message Risky order. The display then
     * takes the new result id, reshows head card 70 and sends an action to the parent pm_order.
     */
    @Test
    void displayRedoMonitorsTheTargetAgainAndRefreshesTheParent() {
        JSONObject script = script("pbd_monitor_res_display", "PbdMonitorResDisplayPlugin", params("monitorResultIds", "[81]"),
                "{\"clientCallBack\": \"parentPageId\", \"param\": {\"actonResult\": \"P1\"}}, {\"operate\": \"redo\"}");
        script.put("parent", JSON.parseObject("{\"form\": \"pm_order\", \"pageId\": \"P1\", \"data\": {\"id\": 11}}"));
        JSONObject result = run(script.toJSONString());
        JSONObject stored = result.getJSONObject("store").getJSONObject("saved").getJSONArray("pbd_monitor_result").getJSONObject(0);
        assertEquals(11, stored.getIntValue("targetid"));
        assertEquals(51, stored.getJSONArray("entryentity").getJSONObject(0).getIntValue("checkresult"));
        assertEquals(true, JSON.parseObject(stored.getString("ctrlresult_tag")).getBoolean("ctrl"));
        assertEquals("Risky order", stored.getString("ctrlresult"));
        assertEquals(stored.getIntValue("id"), result.getJSONObject("data").getIntValue("monitorresultid"));
        assertEquals("head_card_70", record(result, 2, "showForm").getString("targetKey"));
        assertEquals("pm_order", record(result, 2, "sendFormAction").getString("formId"));
        // Result 81 is passed as monitorResultId, with no parent and an empty pm_order list, so
        // redo finds no saved bill and step 1 shows the save-first notice.
        script = script("pbd_monitor_res_display", "PbdMonitorResDisplayPlugin", params("monitorResultId", 81), "{\"operate\": \"redo\"}");
        script.getJSONObject("store").put("pm_order", List.of());
        assertEquals("请先保存单据后再重新分析。", record(run(script.toJSONString()), 1, "notification").getString("text"));
    }

    /**
     * Scheme 91 gets number M91 and a filter amount > 50, and the task runs with monitornumber
     * M91. Order 11 (100) meets the filter and order 12 (20) does not. The expected saved rows
     * both target order 11, and the first is graded 51.
     */
    @Test
    void scheduledTaskMonitorsTheSchemesOrdersThatMeetItsFilter() {
        JSONObject script = JSON.parseObject("{" + STORE.replace("{\"id\": 91, \"name\": \"Order risk\",", "{\"id\": 91, \"number\": \"M91\", \"name\": \"Order risk\","
                + " \"filtergridtext_tag\": \"{\\\"filterRow\\\": [{\\\"fieldName\\\": \\\"amount\\\", \\\"compareType\\\": \\\">\\\", \\\"value\\\": [{\\\"value\\\": 50}]}]}\",") + "}");
        script.putAll(JSON.parseObject("""
                {"kind": "task", "plugins": ["kd.scm.pbd.business.monitor.service.PbdMonitorExeTask"], "params": {"monitornumber": "M91"}}"""));
        JSONArray saved = run(script.toJSONString()).getJSONObject("store").getJSONObject("saved").getJSONArray("pbd_monitor_result");
        assertEquals(List.of(11, 11), saved.stream().map(row -> ((JSONObject) row).getIntValue("targetid")).toList());
        assertEquals(51, saved.getJSONObject(0).getJSONArray("entryentity").getJSONObject(0).getIntValue("checkresult"));
    }

    /**
     * The dialog opens with scheme 91 as current, and the combo's first item has value "1". Step 1
     * picks scheme 92. At step 2 the dimension lookup offers 31, the dimension listed under 92 in
     * the map. Step 3 returns scheme 92 with dimension value "1" and closes.
     */
    @Test
    void switchDialogOffersValuesOfTheSchemeAndOkReturnsTheChoice() {
        JSONObject result = run(script("pbd_monitor_res_switch", "PbdMonitorResSwitchPlugin", params("monitorResSwitchInfo",
                "{\"schemeId2DimId2ResultIdMap\": {\"91\": {\"31\": 81}, \"92\": {\"31\": 82}}, \"currentMonitorSchemeId\": 91, \"currentDimId\": 31}"),
                "{\"set\": \"scheme\", \"value\": 92}, {\"f7\": \"dim\"}, {\"operate\": \"ok\"}").toJSONString());
        assertEquals("1", record(result, 0, "comboItems").getJSONArray("items").getJSONObject(0).getString("value"));
        assertEquals(List.of(31), record(result, 2, "f7").getJSONArray("rows").toJavaList(Integer.class));
        JSONObject returned = JSON.parseObject(record(result, 3, "returnData").getString("data"));
        assertEquals(92, returned.getIntValue("currentMonitorSchemeId"));
        assertEquals("1", returned.getString("currentDimValueId"));
        assertNotNull(record(result, 3, "close"));
    }

    /**
     * Scheme 92 maps only dimension 32, so choosing 92 moves the dimension to 32. Clearing the
     * dimension afterwards still returns 32. In the second run, clearing the scheme leaves 91 as
     * the result, which is read at step 2 because only two actions run.
     */
    @Test
    void switchDialogShowsTheNewSchemesDimensionAndAClearedFieldKeepsTheChoice() {
        String info = "{\"schemeId2DimId2ResultIdMap\": {\"91\": {\"31\": 81}, \"92\": {\"32\": 82}}, \"currentMonitorSchemeId\": 91, \"currentDimId\": 31}";
        JSONObject result = run(script("pbd_monitor_res_switch", "PbdMonitorResSwitchPlugin", params("monitorResSwitchInfo", info),
                "{\"set\": \"scheme\", \"value\": 92}, {\"set\": \"dim\", \"value\": null}, {\"operate\": \"ok\"}").toJSONString());
        assertEquals(92, result.getJSONObject("data").getIntValue("scheme"));
        JSONObject returned = JSON.parseObject(record(result, 3, "returnData").getString("data"));
        assertEquals(32, returned.getIntValue("currentDimId"));
        result = run(script("pbd_monitor_res_switch", "PbdMonitorResSwitchPlugin", params("monitorResSwitchInfo", info),
                "{\"set\": \"scheme\", \"value\": null}, {\"operate\": \"ok\"}").toJSONString());
        assertEquals(91, JSON.parseObject(record(result, 2, "returnData").getString("data")).getIntValue("currentMonitorSchemeId"));
    }

    /**
     * The aiparams callback passes result ids ["11"] and parent page P1. Step 1 then points the
     * frame at the risk agent page with a session id and ends the URL with monitorResultId=11.
     * reanalyze sets a different URL and sends a form action to the parent pm_order. In the second
     * run, scheme, bill and form params build the URL at opening, with the three values placed
     * ahead of sessionId.
     */
    @Test
    void resultAnalyzePointsTheFrameAtTheRiskAgentAndReanalyzeRefreshesTheParent() {
        JSONObject script = script("pbd_monitor_res_analyze", "PbdMonitorResAnalyzePlugin", params(),
                "{\"clientCallBack\": \"aiparams\", \"param\": {\"actonResult\": \"{\\\"monitorResultIds\\\": \\\"[\\\\\\\"11\\\\\\\"]\\\", \\\"parentPageId\\\": \\\"P1\\\"}\"}},"
                        + " {\"operate\": \"reanalyze\"}");
        script.put("parent", JSON.parseObject("{\"form\": \"pm_order\", \"pageId\": \"P1\", \"data\": {\"id\": 11}}"));
        JSONObject result = run(script.toJSONString());
        String first = record(result, 1, "url").getString("url");
        assertTrue(first.startsWith("http://localhost:8080/ierp/") && first.contains("/scm/riskagent/riskagent.html?sessionId=2328281193755304960-"), first);
        assertTrue(first.endsWith("&monitorResultId=11"), first);
        assertTrue(!first.equals(record(result, 2, "url").getString("url")));
        assertEquals("pm_order", record(result, 2, "sendFormAction").getString("formId"));
        result = run(script("pbd_monitor_res_analyze", "PbdMonitorResAnalyzePlugin", params("monitorSchemeId", 91, "billId", "11", "formId", "pm_order"), "")
                .toJSONString());
        assertTrue(record(result, 0, "url").getString("url").contains("?monitorSchemeId=91&billId=11&formId=pm_order&sessionId="));
    }

    /**
     * ai_analyze gives the frame control its title and a websocket address whose identify type
     * starts with pbd_ai_analyze_. It also prints a payload containing a replace action and
     * registers the cli_ai_analyze callback. That callback prints a payload ending with the
     * configured message as content. Without a message, opening shows flex_ai_invoke and the
     * callback prints a line naming session 5-.
     */
    @Test
    void aiAnalyzeStreamsTheAgentsReplyToThePage() {
        JSONObject result = run(script("pbd_ai_analyze", "PbdAIAnalyzePlugin", params("title", "Risk", "aiInvokeParam",
                "{\"assistantId\": 5, \"message\": \"Why is PO1 risky?\"}"), "{\"operate\": \"ai_analyze\"}, {\"clientCallBack\": \"cli_ai_analyze\"}")
                .toJSONString());
        JSONObject data = record(result, 0, "controlData").getJSONObject("data");
        assertEquals("Risk", data.getString("title"));
        assertTrue(data.getString("websocketUrl").startsWith("ws://localhost:8080/ierp/msgwatch/?identifytype=pbd_ai_analyze_"));
        assertTrue(result.getJSONArray("steps").getJSONObject(1).getJSONArray("printed").getString(0).contains("\"action\":\"replace\""));
        assertEquals("cli_ai_analyze", record(result, 1, "clientCallBack").getString("name"));
        assertTrue(result.getJSONArray("steps").getJSONObject(2).getJSONArray("printed").getString(0).endsWith("{\"content\":\"Why is PO1 risky?\"}"));
        result = run(script("pbd_ai_analyze", "PbdAIAnalyzePlugin", params("defaultContent", "Done", "aiInvokeParam", "{\"assistantId\": 5}"),
                "{\"clientCallBack\": \"cli_ai_analyze\"}").toJSONString());
        assertEquals(List.of("flex_ai_invoke"), record(result, 0, "visible").getJSONArray("keys").toJavaList(String.class));
        assertTrue(result.getJSONArray("steps").getJSONObject(1).getJSONArray("printed").getString(0).contains("no message in session 5-"));
    }

    /**
     * The head card is opened with the params the display passed it. It shows result 81's grade,
     * High, and the component name, Head, and paints the text #FB2323. Its radar lists check item
     * 21, Big orders, with value 40 taken from itemscore.
     */
    @Test
    void headCardShowsTheResultInItsColourAndARadarOfScores() {
        JSONObject display = records(display(""), 0, "showForm").get(0).getJSONObject("params");
        JSONObject result = run(script("pbd_card_headshow", "PbdCardHeadShowPlugin", display, "").toJSONString());
        assertEquals("High", result.getJSONObject("data").getString("textfield"));
        assertEquals("Head", result.getJSONObject("data").getString("textfield1"));
        assertEquals("#FB2323", record(result, 0, "controlMetadata").getJSONObject("config").getString("fc"));
        JSONObject chart = record(result, 0, "fieldProperty").getJSONObject("value");
        assertEquals("Big orders", chart.getJSONObject("radar").getJSONArray("indicator").getJSONObject(0).getString("name"));
        assertEquals(40.0, chart.getJSONArray("series").getJSONObject(0).getJSONArray("data").getJSONObject(0).getJSONArray("value").getDoubleValue(0));
    }

    /**
     * With an empty cardComp, the detail card writes the count of abnormal items, 1, into
     * checkresult and joins 100.5 with suffix % into 100.5%. It marks the row as last and adds one
     * container per indicator (flex_main_41) and one per related component (flex_72), showing
     * component 72 in the second. The title's second item shows High with a left border of #FB2323
     * plus 80.
     */
    @Test
    void detailCardListsIndicatorResultsAndEmbedsRelatedCards() {
        JSONObject params = cardParams();
        params.put("cardComp", "{}");
        JSONObject result = run(script("pbd_card_detail", "PbdCardDetailPlugin", params, "").toJSONString());
        JSONObject data = result.getJSONObject("data");
        assertEquals("1项异常", data.getString("checkresult"));
        assertEquals("100.5%", data.getJSONArray("entryentity").getJSONObject(0).getString("indicatorresult"));
        assertEquals(true, data.getBoolean("islast"));
        List<Object> keys = record(result, 0, "addControls").getJSONArray("controls").stream().map(control -> ((JSONObject) control).get("key")).toList();
        assertEquals(List.of("flex_main_41", "flex_72"), keys);
        JSONObject title = record(result, 0, "addControls").getJSONArray("controls").getJSONObject(0);
        assertEquals("High", name(title.getJSONArray("items").getJSONObject(1)));
        assertEquals("1px_solid_#FB232380", title.getJSONArray("items").getJSONObject(1).getJSONObject("style").getJSONObject("border").getString("left"));
        JSONObject shown = record(result, 0, "showForm");
        assertEquals("flex_72", shown.getString("targetKey"));
        assertNotNull(shown.getJSONObject("params").getString("cardOptionData"));
        // A second view is opened directly and afterBindData is fired again. Exactly one
        // deleteControls is expected, and it removes both containers the first bind added.
        FormView view = Runner.view(script("pbd_card_detail", "PbdCardDetailPlugin", params, ""));
        view.open(null);
        view.fire(plugin -> plugin.afterBindData(new EventObject(view)));
        assertEquals(List.of(List.of("flex_main_41", "flex_72")), view.getRecords().stream().filter(record -> "deleteControls".equals(record.get("type")))
                .map(record -> record.get("keys")).toList());
    }

    /**
     * Step 1 folds the card. Step 2 adjusts without a reason and gets the reason-required notice.
     * Steps 3 and 4 enter a reason and pick grade 52. Step 5 saves row confirmresult 52 with a
     * reason that starts with the text and then 1, and notifies the parent display. Step 6 sets
     * edit, and step 7 opens the large-text form locked. The combo offers 51 and 52, and
     * conditiondesc repeats the entry's filtercondition.
     */
    @Test
    void thresholdCardShowsFoldsAdjustsAndShowsItsCondition() {
        JSONObject params = cardParams();
        params.remove("cardComp");
        JSONObject script = script("pbd_card_threshold", "PbdCardThresholdPlugin", params, """
                {"click": "vector_down"}, {"operate": "adjust"}, {"set": "reason", "value": "Known supplier"}, {"set": "combo", "value": "52"},
                {"operate": "adjust"}, {"operate": "edit"}, {"operate": "viewdetail"}""");
        script.put("parent", JSON.parseObject("{\"form\": \"pbd_monitor_res_display\"}"));
        JSONObject result = run(script.toJSONString());
        assertEquals(List.of("51", "52"), record(result, 0, "comboItems").getJSONArray("items").stream().map(item -> ((JSONObject) item).getString("value")).toList());
        assertEquals("flex_head", records(result, 0, "controlMetadata").get(1).getString("key"));
        assertEquals("请填写调整说明。", record(result, 2, "notification").getString("text"));
        JSONObject row = result.getJSONObject("store").getJSONObject("saved").getJSONArray("pbd_monitor_result").getJSONObject(0).getJSONArray("entryentity").getJSONObject(0);
        assertEquals(52, row.getIntValue("confirmresult"));
        assertTrue(row.getString("reason").startsWith("Known supplier\n1\n"));
        assertEquals("pbd_monitor_res_display", record(result, 5, "sendFormAction").getString("formId"));
        JSONObject data = result.getJSONObject("data");
        assertEquals(true, data.getBoolean("fold"));
        assertEquals("Low", data.getString("checkresult"));
        assertEquals("amount > 60", data.getString("conditiondesc"));
        assertEquals(true, data.getBoolean("edit"));
        JSONObject detail = record(result, 7, "showForm");
        assertEquals("pbd_largertextedit_fg", detail.getString("formId"));
        assertEquals(true, detail.getJSONObject("params").getBoolean("lock"));
    }

    /**
     * cardComp binds the card to indicator 41 through pbd_indicator_databind, and user 1 is
     * stored. Step 1, an adjust without a reason, gets the notice. After reason Checked and grade
     * 52, step 4 saves cindicatorlevel 52 on the sub-row with an indicatorreason starting Checked
     * and then 1. It also fills confirmreason and confirmuser 1 and leaves edit false.
     */
    @Test
    void resultAdjustmentCardChangesTheIndicatorsLevel() {
        JSONObject params = cardParams();
        params.put("cardComp", "{\"cardOptionItems\": [{\"optionItemKey\": \"data\", \"optionalType\": \"2\","
                + " \"optionalConfig\": {\"formId\": \"pbd_indicator_databind\"}, \"bindValue\": \"[41]\"}]}");
        JSONObject script = script("pbd_card_resultadj", "PbdCardResultAdjPlugin", params, """
                {"operate": "adjust"}, {"set": "reason", "value": "Checked"}, {"set": "combo", "value": "52"}, {"operate": "adjust"}""");
        script.getJSONObject("store").put("bos_user", JSON.parseArray("[{\"id\": 1, \"name\": \"admin\"}]"));
        JSONObject result = run(script.toJSONString());
        assertEquals("Checked", result.getJSONObject("data").getString("confirmreason"));
        assertEquals(1, result.getJSONObject("data").getIntValue("confirmuser"));
        assertEquals("请填写调整说明。", record(result, 1, "notification").getString("text"));
        JSONObject subRow = result.getJSONObject("store").getJSONObject("saved").getJSONArray("pbd_monitor_result").getJSONObject(0).getJSONArray("entryentity").getJSONObject(0)
                .getJSONArray("subentryentity").getJSONObject(0);
        assertEquals(52, subRow.getIntValue("cindicatorlevel"));
        assertTrue(subRow.getString("indicatorreason").startsWith("Checked\n1\n"));
        assertEquals(false, result.getJSONObject("data").getBoolean("edit"));
    }

    /**
     * Opening previews framework component 71 in flex_71 and flags its related cards as preview.
     * Picking indicator 41 in row 1 adds component 73, the other component bound to 41, so ok
     * returns "72" and "73" with the framework unchanged. In the second run there are no shown
     * components: a new row and two picks of 41 end with step 3's notice naming indicator Amount.
     */
    @Test
    void combineCardPickerPreviewsAddsCardsByIndicatorAndReturnsIds() {
        JSONObject result = run(script("pbd_card_combine_chkitem", "PbdCardCombineChkItemPlugin",
                params("checkItemId", 21, "cardcomp_framework", "71", "cardcomp_show", "[72]"),
                "{\"f7\": \"indicator\", \"row\": 1, \"selectedRows\": [41]}, {\"operate\": \"ok\"}").toJSONString());
        JSONObject preview = record(result, 0, "showForm");
        assertEquals("flex_71", preview.getString("targetKey"));
        assertEquals(true, JSON.parseArray(preview.getJSONObject("params").getString("cacheRelatedCardComps")).getJSONObject(0).getBoolean("preview"));
        JSONObject returned = record(result, 2, "returnData").getJSONObject("data");
        assertEquals("71", returned.getString("cardcomp_framework"));
        assertEquals("[\"72\",\"73\"]", returned.getString("cardcomp_show"));
        result = run(script("pbd_card_combine_chkitem", "PbdCardCombineChkItemPlugin", params("checkItemId", 21, "cardcomp_framework", "71"),
                "{\"newRow\": \"entryentity\"}, {\"f7\": \"indicator\", \"row\": 0, \"selectedRows\": [41]}, {\"f7\": \"indicator\", \"row\": 1, \"selectedRows\": [41]}")
                .toJSONString());
        assertEquals("没有找到关联指标“Amount”的卡片组件，请先配置卡片组件。", record(result, 3, "notification").getString("text"));
    }

    /**
     * The panel's first item is the indicator's showmsg, and name holds check item 21's name.
     * Clicking label 41 opens a pm_order bos_list limited to id 11, the only order that passes
     * amount > 50.
     */
    @Test
    void businessCardShowsDetailMessagesAndALabelOpensTheMatchingBills() {
        JSONObject params = cardParams();
        params.remove("cardComp");
        JSONObject result = run(script("pbd_card_business", "PbdCardBusinessPlugin", params, "{\"click\": \"41\"}").toJSONString());
        JSONObject panel = record(result, 0, "addControls").getJSONArray("controls").getJSONObject(0);
        assertEquals("Amount high", name(panel.getJSONArray("items").getJSONObject(0)));
        assertEquals("Big orders", result.getJSONObject("data").getString("name"));
        JSONObject list = record(result, 1, "showForm").getJSONObject("list");
        assertEquals("bos_list", record(result, 1, "showForm").getString("formId"));
        assertEquals("pm_order", list.getString("billFormId"));
        assertEquals(List.of(11), list.getJSONArray("linkQueryPkIds").toJavaList(Integer.class));
    }
}
