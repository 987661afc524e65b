/*
 * Runs the card template editor, the option config dialogs, the data-bind pickers, the card
 * component editor and the table, description, AI and ECharts display cards through scripts. Each
 * case checks the records its steps leave and the final data. CARD_COMP is a card component JSON
 * escaped to sit inside a JSON string within a text block, and it is shared by the table and
 * ECharts cases, which build their card option from it. Step 0 is the open and the n-th action is
 * step n.
 */
package kd.scm.pbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.ScriptTest;

/** The card templates, the option binding dialogs and the display cards. */
class CardPluginsTest extends ScriptTest {

    /** A card component of a template without indicators: a default group, a bound combo and an array default. */
    private static final String CARD_COMP = "{\\\"cardTplId\\\": 1, \\\"cardOptionItems\\\": ["
            + "{\\\"optionItemKey\\\": \\\"grid\\\", \\\"subOptionItemList\\\": [{\\\"optionItemKey\\\": \\\"left\\\", \\\"optionItemType\\\": \\\"string\\\", \\\"defaultValue\\\": \\\"5%\\\"}]},"
            + "{\\\"optionItemKey\\\": \\\"title\\\", \\\"subOptionItemList\\\": [{\\\"optionItemKey\\\": \\\"show\\\", \\\"optionItemType\\\": \\\"boolean\\\", \\\"defaultValue\\\": \\\"true\\\","
            + " \\\"optionalType\\\": \\\"3\\\", \\\"bindValue\\\": \\\"false\\\"}, {\\\"optionItemKey\\\": \\\"top\\\", \\\"optionItemType\\\": \\\"decimal\\\", \\\"defaultValue\\\": \\\"2.50\\\"}]},"
            + "{\\\"optionItemKey\\\": \\\"xAxis\\\", \\\"subOptionItemList\\\": [{\\\"optionItemKey\\\": \\\"data\\\", \\\"array\\\": true, \\\"defaultValue\\\": \\\"[\\\\\\\"a\\\\\\\",\\\\\\\"b\\\\\\\"]\\\"}]},"
            + "{\\\"optionItemKey\\\": \\\"tablehead\\\", \\\"subOptionItemList\\\": [{\\\"optionItemKey\\\": \\\"headers\\\", \\\"array\\\": true, \\\"defaultValue\\\": \\\"[\\\\\\\"Name\\\\\\\"]\\\"},"
            + " {\\\"optionItemKey\\\": \\\"datas\\\", \\\"array\\\": true, \\\"defaultValue\\\": \\\"[[\\\\\\\"x\\\\\\\"]]\\\"}]}]}";

    @Test
    void cardTplImportBuildsTreeAndShowsExample() {
        // Steps: importtpl at 1 opens pbd_import_struct; closing it at 2 turns the pasted JSON
        // into template rows; the show_example callback at 3 shows the example; steps 4 and 5 set
        // and focus row 0; step 6 opens its option config. The open itself asks the client to call
        // back show_example.
        JSONObject result = run("""
                {"form": "pbd_cardtpl", "kind": "base", "status": "EDIT", "pkId": 1, "plugins": ["kd.scm.pbd.formplugin.edit.PbdCardTplEdit"],
                 "store": {"bos_formmeta": [{"id": 7, "number": "pbd_card_echarts"}], "pbd_cardtpl": [{"id": 1, "number": "T1", "card": 7}]},
                 "actions": [{"operate": "importtpl"},
                   {"closed": "cb_import_card_tpl", "returnData": "{\\"title\\": {\\"text\\": \\"Spend\\", \\"show\\": true}, \\"series\\": [{\\"type\\": \\"bar\\"}]}"},
                   {"clientCallBack": "show_example"}, {"set": "optionaltype", "value": "3", "row": 0}, {"rowClick": "entryentity", "row": 0},
                   {"click": "optionalconfig"}]}""");
        assertEquals("show_example", record(result, 0, "clientCallBack").getString("name"));
        // Before any alias is saved, the option config form receives row 0's key, title, as its
        // default alias.
        assertEquals("title", record(result, 6, "showForm").getJSONObject("params").getString("defaultOptionItemkeyalias"));
        assertEquals("pbd_import_struct", record(result, 1, "showForm").getString("formId"));
        List<JSONObject> rows = result.getJSONObject("data").getJSONArray("entryentity").toJavaList(JSONObject.class);
        // Rows are laid out depth first. The series array contributes one row for the keys of its
        // element, so type appears once.
        assertEquals(List.of("title", "text", "show", "series", "type"), rows.stream().map(row -> row.getString("optionitemkey")).toList());
        // A child row's pid is its parent's id: show belongs to title.
        assertEquals(rows.get(0).getLong("id"), rows.get(2).getLong("pid"));
        assertEquals("boolean", rows.get(2).getString("optionitemtype"));
        assertEquals(true, rows.get(3).getBoolean("isarray"));
        // An array of objects is marked isarray and typed STRUCT.
        assertEquals("STRUCT", rows.get(3).getString("optionitemtype"));
        JSONObject example = record(result, 3, "showForm");
        assertEquals("pbd_card_echarts", example.getString("formId"));
        assertEquals("flex_showexample", example.getString("targetKey"));
        // The example card shows the imported JSON itself as its card option.
        assertEquals("Spend", example.getJSONObject("params").getJSONObject("cardOption").getJSONObject("title").getString("text"));
    }

    @Test
    void cardTplImportTypesDecimalsAndLeavesTheFirstRowAndEmptyObjectsAsTheyAre() {
        // Imports into a template without a card. The top-level keys are typed by value: true
        // gives boolean, 1.5 gives decimal, and the empty object gives "", with no child rows, so
        // exactly three rows exist.
        JSONObject result = run("""
                {"form": "pbd_cardtpl", "kind": "base", "status": "EDIT", "pkId": 1, "plugins": ["kd.scm.pbd.formplugin.edit.PbdCardTplEdit"],
                 "store": {"pbd_cardtpl": [{"id": 1, "number": "T1"}]},
                 "actions": [{"closed": "cb_import_card_tpl", "returnData": "{\\"show\\": true, \\"width\\": 1.5, \\"grid\\": {}}"}]}""");
        List<JSONObject> rows = result.getJSONObject("data").getJSONArray("entryentity").toJavaList(JSONObject.class);
        assertEquals(List.of("boolean", "decimal", ""), rows.stream().map(row -> row.getString("optionitemtype")).toList());
    }

    @Test
    void cardTplOptionConfigOpensByTypeAndTypeChangeClearsIt() {
        // Row 1 is Data under Series with optional type 2, so its click at step 2 opens the
        // data-bind config form. Its default alias there, series_data, matches the parent and row
        // keys joined by an underscore in lower case. Step 3 saves the returned config, step 5
        // clicks row 2, which has no type and only notifies, and step 6 changes row 1's type.
        JSONObject result = run("""
                {"form": "pbd_cardtpl", "kind": "base", "status": "EDIT", "pkId": 1, "plugins": ["kd.scm.pbd.formplugin.edit.PbdCardTplEdit"],
                 "store": {"pbd_cardtpl": [{"id": 1, "number": "T1", "entryentity": [{"id": 4, "optionitemkey": "Series"},
                    {"id": 5, "pid": 4, "optionitemkey": "Data", "optionaltype": "2"}, {"id": 6, "optionitemkey": "color"}]}]},
                 "actions": [{"rowClick": "entryentity", "row": 1}, {"click": "optionalconfig"},
                   {"closed": "cb_optionalconfig", "returnData": {"optionItemKeyAlias": "series_data", "formId": "pbd_indicator_databind"}},
                   {"rowClick": "entryentity", "row": 2}, {"click": "optionalconfig"},
                   {"set": "optionaltype", "value": "3", "row": 1}]}""");
        JSONObject shown = record(result, 2, "showForm");
        assertEquals("pbd_databind_optional", shown.getString("formId"));
        assertEquals("series_data", shown.getJSONObject("params").getString("defaultOptionItemkeyalias"));
        assertEquals("请先选择可选项类型。", record(result, 5, "notification").getString("text"));
        // A type change empties the row's saved config, since the config's shape depends on the
        // type.
        assertEquals("", result.getJSONObject("data").getJSONArray("entryentity").getJSONObject(1).getString("optionalconfig"));
        // Optional type 3 opens pbd_simple_optional instead, and the returned object is stored in
        // optionalconfig as JSON, from which mustInput reads back.
        result = run("""
                {"form": "pbd_cardtpl", "kind": "base", "status": "EDIT", "pkId": 1, "plugins": ["kd.scm.pbd.formplugin.edit.PbdCardTplEdit"],
                 "store": {"pbd_cardtpl": [{"id": 1, "number": "T1", "entryentity": [{"id": 6, "optionitemkey": "Color", "optionaltype": "3"}]}]},
                 "actions": [{"rowClick": "entryentity", "row": 0}, {"click": "optionalconfig"},
                   {"closed": "cb_optionalconfig", "returnData": {"optionItemKeyAlias": "color", "mustInput": true}}]}""");
        assertEquals("pbd_simple_optional", record(result, 2, "showForm").getString("formId"));
        assertEquals("color", record(result, 2, "showForm").getJSONObject("params").getString("defaultOptionItemkeyalias"));
        assertEquals(true, result.getJSONObject("data").getJSONArray("entryentity").getJSONObject(0).getJSONObject("optionalconfig").getBoolean("mustInput"));
    }

    @Test
    void simpleOptionalLoadsConfigAndOkReturnsRows() {
        // The config's one choice, bar, loads as row 0. Step 1 adds row 1, step 2 sets it to line,
        // step 3 ticks mustinput, and ok at step 4 returns both choices, the new one with an empty
        // name.
        JSONObject result = run("""
                {"form": "pbd_simple_optional", "plugins": ["kd.scm.pbd.formplugin.PbdSimpleOptionalPlugin"],
                 "params": {"OptionalConfig": "{\\"optionItemKeyAlias\\":\\"series_type\\",\\"optionItemName\\":\\"Type\\",\\"simpleOptionalItemList\\":[{\\"value\\":\\"bar\\",\\"name\\":\\"Bar\\"}]}"},
                 "actions": [{"newRow": "entryentity"}, {"set": "value", "value": "line", "row": 1}, {"set": "mustinput", "value": true}, {"operate": "ok"}]}""");
        JSONObject config = record(result, 4, "returnData").getJSONObject("data");
        assertEquals("series_type", config.getString("optionItemKeyAlias"));
        assertEquals(true, config.getBoolean("mustInput"));
        assertEquals(List.of("bar", "line"), config.getJSONArray("simpleOptionalItemList").stream().map(item -> ((JSONObject) item).getString("value")).toList());
        assertEquals("", config.getJSONArray("simpleOptionalItemList").getJSONObject(1).getString("name"));
        // With no config, only the default alias parameter is given, and it fills the alias field.
        assertEquals("color", run("""
                {"form": "pbd_simple_optional", "plugins": ["kd.scm.pbd.formplugin.PbdSimpleOptionalPlugin"],
                 "params": {"defaultOptionItemkeyalias": "color"}}""").getJSONObject("data").getString("optionitemkeyalias"));
    }

    @Test
    void dataBindOptionalLoadsFormLimitsPickAndReturnsConfig() {
        // The form F7 at step 1 offers only form 7 of the two stored forms, and ok at step 3
        // returns a config in which formId is form 7's number, formPk stays 7, multiSelect comes
        // from the loaded config, and mustInput comes from step 2. A close record follows at step
        // 3.
        JSONObject result = run("""
                {"form": "pbd_databind_optional", "plugins": ["kd.scm.pbd.formplugin.PbdDataBindOptionalPlugin"],
                 "store": {"bos_formmeta": [{"id": 7, "number": "pbd_indicator_databind", "parentid": "4Y0TKP5G66XZ"}, {"id": 8, "number": "bd_x", "parentid": "X"}]},
                 "params": {"OptionalConfig": "{\\"optionItemKeyAlias\\":\\"series_data\\",\\"optionItemName\\":\\"Data\\",\\"formPk\\":\\"7\\",\\"multiSelect\\":true}"},
                 "actions": [{"f7": "form"}, {"set": "mustinput", "value": true}, {"operate": "ok"}]}""");
        assertEquals("[7]", record(result, 1, "f7").getJSONArray("rows").toJSONString());
        JSONObject config = record(result, 3, "returnData").getJSONObject("data");
        assertEquals("pbd_indicator_databind", config.getString("formId"));
        assertEquals("7", config.getString("formPk"));
        assertEquals(true, config.getBoolean("multiSelect"));
        assertEquals(true, config.getBoolean("mustInput"));
        assertEquals("close", record(result, 3, "close").getString("type"));
    }

    @Test
    void databindLockDisablesPanelAndHidesButtons() {
        // The lock parameter disables contentpanel and hides both buttons on open; without it the
        // open leaves no enable record.
        JSONObject result = run("""
                {"form": "pbd_indicator_databind", "plugins": ["kd.scm.pbd.formplugin.PbdDatabindPlugin"], "params": {"lock": true}}""");
        assertEquals(List.of("contentpanel"), record(result, 0, "enable").getJSONArray("keys"));
        assertEquals(List.of("btnok", "btncancel"), record(result, 0, "visible").getJSONArray("keys"));
        assertNull(record(run("""
                {"form": "pbd_indicator_databind", "plugins": ["kd.scm.pbd.formplugin.PbdDatabindPlugin"]}"""), 0, "enable"));
    }

    @Test
    void tableCardFillsHeadersRowsAndStripesOddRows() {
        // Two headers fill col0 and col1, and the first visible record names col2, the first
        // column past them. Numbers are shown in plain form without trailing zeros: 1.500 becomes
        // "1.5" and 2E+2 becomes "200", while 0.0 leaves the cell empty.
        JSONObject result = run("""
                {"form": "pbd_card_table", "plugins": ["kd.scm.pbd.formplugin.PbdCardTablePlugin"],
                 "params": {"cardOption": {"tablehead": {"headers": ["Supplier", "Amount"], "datas": [["A", 1.500], ["B", 0.0], ["C", 2E+2]]}}}}""");
        assertEquals(List.of("col2"), records(result, 0, "visible").get(0).getJSONArray("keys"));
        assertEquals("Amount", records(result, 0, "caption").get(1).getString("value"));
        List<JSONObject> rows = result.getJSONObject("data").getJSONArray("entryentity").toJavaList(JSONObject.class);
        assertEquals(Arrays.asList("1.5", null, "200"), rows.stream().map(row -> row.getString("col1")).toList());
        // Of rows 0 to 2 only the odd index 1 is striped, all in one client method call.
        JSONObject stripe = record(result, 0, "clientMethod");
        assertEquals(List.of(1), stripe.getJSONArray("args").getJSONObject(0).getJSONArray("rows"));
        assertEquals(1, records(result, 0, "clientMethod").size());
    }

    @Test
    void tableCardBuildsItsOptionFromTheCardComponent() {
        // With cardComp instead of cardOption, the table takes the defaults of the tablehead
        // items: one header, Name, and one row holding x.
        JSONObject result = run("""
                {"form": "pbd_card_table", "plugins": ["kd.scm.pbd.formplugin.PbdCardTablePlugin"], "params": {"cardComp": "%s"}}""".formatted(CARD_COMP));
        assertEquals("Name", record(result, 0, "caption").getString("value"));
        assertEquals("x", result.getJSONObject("data").getJSONArray("entryentity").getJSONObject(0).getString("col0"));
    }

    @Test
    void describeCardShowsAnalysisOrNoData() {
        // The text comes from cardOption.indicatorAnalysis.indicatorAnalysis; without that
        // parameter a fixed no-data text is shown.
        JSONObject result = run("""
                {"form": "pbd_card_describt", "plugins": ["kd.scm.pbd.formplugin.PbdCardDescribtPlugin"],
                 "params": {"cardOption": {"indicatorAnalysis": {"indicatorAnalysis": "Spend rose 5%"}}}}""");
        assertEquals("Spend rose 5%", result.getJSONObject("data").getString("describe"));
        result = run("""
                {"form": "pbd_card_describt", "plugins": ["kd.scm.pbd.formplugin.PbdCardDescribtPlugin"]}""");
        assertEquals("暂无数据", result.getJSONObject("data").getString("describe"));
    }

    @Test
    void aiCardEmbedsSuggestionOrNoAdvice() {
        // Here indicatorAnalysis is JSON text. Its indicatorSuggestion is passed as defaultContent
        // to pbd_ai_analyze, which is shown inside ai_flex_analyze, and without parameters a fixed
        // no-advice text is passed.
        JSONObject result = run("""
                {"form": "pbd_card_ai", "plugins": ["kd.scm.pbd.formplugin.PbdCardAIPlugin"],
                 "params": {"cardOption": {"indicatorAnalysis": "{\\"indicatorSuggestion\\": \\"Renegotiate\\"}"}}}""");
        JSONObject shown = record(result, 0, "showForm");
        assertEquals("pbd_ai_analyze", shown.getString("formId"));
        assertEquals("ai_flex_analyze", shown.getString("targetKey"));
        assertEquals("Renegotiate", shown.getJSONObject("params").getString("defaultContent"));
        result = run("""
                {"form": "pbd_card_ai", "plugins": ["kd.scm.pbd.formplugin.PbdCardAIPlugin"]}""");
        assertEquals("暂无建议", record(result, 0, "showForm").getJSONObject("params").getString("defaultContent"));
    }

    @Test
    void echartsCardSendsGivenOptionOrBuiltOptionWithGridTop() {
        // A given cardOption is sent to the chart as it is. From cardComp the option is built item
        // by item: the bound false wins over the true default and stays text, the decimal keeps
        // its scale as 2.50, the array default is parsed into a list, and grid gains top 10%
        // beside its own left.
        JSONObject result = run("""
                {"form": "pbd_card_echarts", "plugins": ["kd.scm.pbd.formplugin.PbdCardEchartsPlugin"],
                 "params": {"cardOption": {"xAxis": {"data": ["a"]}}}}""");
        assertEquals(List.of("a"), record(result, 0, "fieldProperty").getJSONObject("value").getJSONObject("xAxis").getJSONArray("data"));
        result = run("""
                {"form": "pbd_card_echarts", "plugins": ["kd.scm.pbd.formplugin.PbdCardEchartsPlugin"], "params": {"cardComp": "%s"}}""".formatted(CARD_COMP));
        JSONObject option = record(result, 0, "fieldProperty").getJSONObject("value");
        assertEquals("{\"left\":\"5%\",\"top\":\"10%\"}", option.getJSONObject("grid").toJSONString());
        assertEquals("false", option.getJSONObject("title").getString("show"));
        assertEquals("2.50", option.getJSONObject("title").getBigDecimal("top").toPlainString());
        assertEquals(List.of("a", "b"), option.getJSONObject("xAxis").getJSONArray("data"));
    }

    @Test
    void echartsCardClickOpensTheBillsOfTheClickedSeriesIndicator() {
        // Each series item binds one indicator id. Indicator 11 filters pm_order on amount > 60
        // and indicator 12 on amount < 60.
        String series = "{\"optionItemKey\": \"s%d\", \"optionalType\": \"2\", \"optionalConfig\": {\"formId\": \"pbd_indicator_databind\"}, \"bindValue\": \"[%d]\"}";
        String over = "{\"filterRow\": [{\"fieldName\": \"amount\", \"compareType\": \"%s\", \"value\": [{\"value\": 60}]}]}";
        JSONObject script = JSONObject.parseObject("""
                {"form": "pbd_card_echarts", "plugins": ["kd.scm.pbd.formplugin.PbdCardEchartsPlugin"],
                 "store": {"bos_entityobject": [{"id": "pm_order", "number": "pm_order"}], "pm_order": [{"id": 1, "amount": 100}, {"id": 2, "amount": 80}, {"id": 3, "amount": 10}]},
                 "actions": [{"chartClick": "customchartap", "seriesType": "bar", "seriesIndex": 0, "dataIndex": 0}]}""");
        // The store and params are put in as Maps, so the script is built as a JSONObject instead
        // of as text.
        script.getJSONObject("store").put("pbd_indicator", List.of(Map.of("id", 11, "bizobject", "pm_order", "filtercondition_tag", over.formatted(">")),
                Map.of("id", 12, "bizobject", "pm_order", "filtercondition_tag", over.formatted("<"))));
        script.put("params", Map.of("cardComp", "{\"cardOptionItems\": [" + series.formatted(1, 11) + ", " + series.formatted(2, 12) + "]}"));
        // Clicking bar series 0 at step 1 opens the pm_order list with ids 1 and 2, the orders of
        // 100 and 80. Only indicator 11's filter was applied; indicator 12's filter would have
        // given order 3.
        JSONObject list = record(run(script.toJSONString()), 1, "showForm").getJSONObject("list");
        assertEquals("pm_order", list.getString("billFormId"));
        assertEquals("[1,2]", list.getJSONArray("linkQueryPkIds").toJSONString());
    }

    @Test
    void swCardConfigPicksIconsAndOpensRowEditors() {
        // Steps: a click on icon at 1 and closes at 2, 3 and 4; the focus moves to row 1 at 5,
        // msgconfig is clicked at 6 and closed at 7; the focus moves to row 0 at 8 and pageparam
        // is clicked at 9. The icon close takes the value key of an object, icon_selected takes a
        // plain string, and a null return at step 4 leaves "/a.png" in place.
        JSONObject result = run("""
                {"form": "pbd_swcardconfig", "kind": "base", "status": "EDIT", "pkId": 1, "plugins": ["kd.scm.pbd.formplugin.edit.PbdSwCardConfigEdit"],
                 "store": {"bos_entityobject": [{"id": 5, "number": "pur_order"}, {"id": 6, "number": "pur_receive"}],
                   "pbd_swcardconfig": [{"id": 1, "entryentity": [{"entity": 5, "pageparam_tag": "[1]"}, {"entity": 6, "msgconfig_tag": "T2"}]}]},
                 "actions": [{"click": "icon"}, {"closed": "icon", "returnData": {"value": "/a.png"}},
                   {"closed": "icon_selected", "returnData": "/b.png"}, {"closed": "icon", "returnData": null},
                   {"rowClick": "entryentity", "row": 1}, {"click": "msgconfig"}, {"closed": "msgconfig", "returnData": {"data_desc": "Title", "data_tag": "T3"}},
                   {"rowClick": "entryentity", "row": 0}, {"click": "pageparam"}]}""");
        assertEquals("icon", record(result, 1, "showForm").getString("closeCallBack"));
        JSONObject data = result.getJSONObject("data");
        assertEquals("/a.png", data.getString("icon"));
        assertEquals("/b.png", data.getString("icon_selected"));
        JSONObject msg = record(result, 6, "showForm");
        assertEquals("pbd_todoconfig_msgcontent", msg.getString("formId"));
        // The message content form gets the number of the focused row's entity, 6, which is
        // pur_receive.
        assertEquals("pur_receive", msg.getJSONObject("params").getString("entityNumber"));
        assertEquals("T3", data.getJSONArray("entryentity").getJSONObject(1).getString("msgconfig_tag"));
        assertEquals("Title", data.getJSONArray("entryentity").getJSONObject(1).getString("msgconfig"));
        assertEquals("[1]", record(result, 9, "showForm").getJSONObject("params").getString("entrypageparams"));
    }

    @Test
    void cardCompLimitsIndicatorsChecksRequiredOptionsAndPreviews() {
        // A new card component for check item 3. Step 0 embeds the option form in flex_option,
        // step 1 is the indicator F7, step 2 sets the template, and steps 3 and 4 bind an empty
        // indicator list and save. Steps 5 and 6 bind values and save again, then step 7 previews,
        // step 8 runs the showCardOptin callback and step 9 clicks datasort.
        JSONObject result = run("""
                {"form": "pbd_cardcomp", "kind": "base", "status": "ADDNEW", "plugins": ["kd.scm.pbd.formplugin.edit.PbdCardCompEdit"],
                 "params": {"checkItemId": 3},
                 "store": {"bos_formmeta": [{"id": 7, "number": "pbd_card_echarts"}],
                   "pbd_indicator": [{"id": 11, "number": "I1", "name": "Spend"}, {"id": 12, "number": "I2", "name": "Count"}],
                   "pbd_check_item": [{"id": 3, "number": "C1", "entryentity": [{"indicator": 11}]}],
                   "pbd_cardtpl": [{"id": 1, "number": "T1", "card": 7, "exampletpl_tag": "{}", "entryentity": [
                      {"id": 1, "optionitemkey": "indicators", "optionaltype": "2", "optionalconfig": "{\\"optionItemKeyAlias\\":\\"indicators\\",\\"optionItemName\\":\\"Indicators\\",\\"formId\\":\\"pbd_indicator_databind\\",\\"mustInput\\":true}"},
                      {"id": 2, "optionitemkey": "type", "optionaltype": "3", "defaultvalue": "bar", "optionalconfig": "{\\"optionItemKeyAlias\\":\\"type\\",\\"optionItemName\\":\\"Type\\"}"}]}]},
                 "actions": [{"f7": "indicator"}, {"set": "cardtpl", "value": 1},
                   {"set": "cardoptionbindvalue_tag", "value": "{\\"indicators\\": {\\"optionItemKey\\": \\"indicators\\", \\"bindValue\\": \\"[]\\"}}"}, {"operate": "save"},
                   {"set": "cardoptionbindvalue_tag", "value": "{\\"dataset\\": {\\"optionItemKey\\": \\"dataset\\"}, \\"type\\": {\\"optionItemKey\\": \\"type\\", \\"optionalType\\": \\"3\\", \\"bindValue\\": \\"line\\"}, \\"indicators\\": {\\"optionItemKey\\": \\"indicators\\", \\"optionalType\\": \\"2\\", \\"optionalConfig\\": {\\"formId\\": \\"pbd_indicator_databind\\"}, \\"bindValue\\": \\"[12,11]\\"}}"},
                   {"operate": "save"}, {"operate": "preview"}, {"clientCallBack": "showCardOptin"}, {"click": "datasort"}]}""");
        assertEquals("flex_option", record(result, 0, "showForm").getString("targetKey"));
        // The indicator F7 offers only the check item's indicator 11.
        assertEquals("[11]", record(result, 1, "f7").getJSONArray("rows").toJSONString());
        // Without a check item id, every stored indicator is offered.
        JSONObject noCheckItem = run("""
                {"form": "pbd_cardcomp", "plugins": ["kd.scm.pbd.formplugin.edit.PbdCardCompEdit"],
                 "store": {"pbd_indicator": [{"id": 11}, {"id": 12}]}, "actions": [{"f7": "indicator"}]}""");
        assertEquals("[11,12]", record(noCheckItem, 1, "f7").getJSONArray("rows").toJSONString());
        assertEquals("1", record(result, 2, "showForm").getJSONObject("params").getString("cardTplId"));
        // An empty list "[]" counts as missing for the mustInput indicators item, so the first
        // save is cancelled and names it by its option name.
        assertEquals("以下配置项必须填写：Indicators", record(result, 4, "notification").getString("text"));
        assertEquals(true, record(result, 4, "operation").getBoolean("cancelled"));
        assertEquals(false, record(result, 6, "operation").getBoolean("cancelled"));
        // The preview opens the template's card form with the bound items in bound order; type's
        // bound line overrides the template default bar.
        JSONObject preview = record(result, 7, "showForm");
        assertEquals("pbd_card_echarts", preview.getString("formId"));
        List<JSONObject> items = JSONObject.parseObject(preview.getJSONObject("params").getString("cardComp")).getJSONArray("cardOptionItems").toJavaList(JSONObject.class);
        assertEquals(List.of("dataset", "type", "indicators"), items.stream().map(item -> item.getString("optionItemKey")).toList());
        assertEquals("line", items.get(1).getString("bindValue"));
        assertEquals("flex_option", record(result, 8, "updateView").getString("key"));
        JSONObject sort = record(result, 9, "showForm");
        assertEquals("pbd_fieldsort", sort.getString("formId"));
        // The sort dialog gets the bound indicator ids as combo values, in bound order 12 then 11.
        assertEquals(List.of("12", "11"), JSONObject.parseArray(sort.getJSONObject("params").getString("comboItems")).stream().map(item -> ((JSONObject) item).getString("value")).toList());
    }

    @Test
    void cardCompTakesBoundValuesFromTheOptionForm() {
        // Without a child form: invoking card_option_bindvalue with the CardOptionItemsWithValue
        // variable copies that text into cardoptionbindvalue_tag, which is how reports from the
        // option form are stored.
        kd.bos.mvc.form.FormView view = kd.bos.host.Runner.view(JSONObject.parseObject("""
                {"form": "pbd_cardcomp", "plugins": ["kd.scm.pbd.formplugin.edit.PbdCardCompEdit"]}"""));
        view.open(null);
        kd.bos.dataentity.OperateOption option = kd.bos.dataentity.OperateOption.create();
        option.setVariableValue("CardOptionItemsWithValue", "{}");
        view.invokeOperation("card_option_bindvalue", option);
        assertEquals("{}", view.getModel().getValue("cardoptionbindvalue_tag"));
    }

    @Test
    void indicatorDatabindLoadsIdsLimitsPickAndReturnsNames() {
        // The current value is [11,12], check item 3 holds indicators 12, 13 and 14, and the bound
        // dims hold dim 21. The F7 on row 0 at step 1 offers only 13, which is the one that is not
        // yet picked and also carries dim 21. Ok at step 2 returns the tag unchanged.
        JSONObject result = run("""
                {"form": "pbd_indicator_databind", "plugins": ["kd.scm.pbd.formplugin.PbdIndicatorDatabindPlugin"],
                 "store": {"pbd_dim": [{"id": 21, "number": "supplier", "name": "Supplier"}],
                   "pbd_indicator": [{"id": 11, "number": "I1", "name": "Spend", "dimentry": [{"indicatordim": 21}]}, {"id": 12, "number": "I2", "name": "Count", "dimentry": [{"indicatordim": 21}]}, {"id": 13, "number": "I3", "name": "Late", "dimentry": [{"indicatordim": 21}]}, {"id": 14, "number": "I4", "name": "Other"}],
                   "pbd_check_item": [{"id": 3, "number": "C1", "entryentity": [{"indicator": 12}, {"indicator": 13}, {"indicator": 14}]}]},
                 "params": {"desc": "old", "largeTextValue": "[11,12]", "fieldKey": "indicators", "paramCheckItemId": 3,
                   "CardOptionItemsWithValue": "{\\"indicators\\": {\\"optionItemKey\\": \\"indicators\\", \\"optionalType\\": \\"2\\", \\"optionalConfig\\": {\\"optionItemKeyAlias\\": \\"indicators\\", \\"formId\\": \\"pbd_indicator_databind\\", \\"multiSelect\\": true}}, \\"dims\\": {\\"optionItemKey\\": \\"dims\\", \\"optionalType\\": \\"2\\", \\"optionalConfig\\": {\\"optionItemKeyAlias\\": \\"dims\\", \\"formId\\": \\"pbd_dim_databind\\"}, \\"bindValue\\": \\"[{\\\\\\"dim\\\\\\": {\\\\\\"id\\\\\\": 21, \\\\\\"number\\\\\\": \\\\\\"supplier\\\\\\"}}]\\"}}"},
                 "actions": [{"f7": "indicator", "row": 0}, {"operate": "ok"}]}""");
        assertEquals(true, record(result, 0, "visible").getBoolean("value"));
        assertEquals("[13]", record(result, 1, "f7").getJSONArray("rows").toJSONString());
        JSONObject returned = record(result, 2, "returnData").getJSONObject("data");
        assertEquals("[11,12]", returned.getString("data_tag"));
        // The description is rebuilt from the names of ids 11 and 12 in order and joined with
        // commas, replacing "old".
        assertEquals("Spend,Count", returned.getString("data_desc"));
    }

    @Test
    void dimDatabindLoadsDimsLimitsPickOpensFiltersAndReturnsEntries() {
        // Check item 3's only indicator has dims 21 and 22, and 21 is already loaded, so the F7 at
        // step 1 offers 22 alone. Step 2 selects row 0, step 3 opens its filter form with the
        // entity number and field from dim 21's mapping entry, and ok at step 4 returns the
        // entries.
        JSONObject result = run("""
                {"form": "pbd_dim_databind", "plugins": ["kd.scm.pbd.formplugin.PbdDimDatabindPlugin"],
                 "store": {"bos_entityobject": [{"id": 5, "number": "pur_order"}],
                   "pbd_dim": [{"id": 21, "number": "supplier", "name": "Supplier", "type": "1", "entryentity": [{"mappingentity": 5, "mappingfield": "supplier"}]}, {"id": 22, "number": "org", "name": "Org"}, {"id": 23, "number": "month", "name": "Month"}],
                   "pbd_indicator": [{"id": 11, "number": "I1", "name": "Spend", "dimentry": [{"indicatordim": 21}, {"indicatordim": 22}]}],
                   "pbd_check_item": [{"id": 3, "number": "C1", "entryentity": [{"indicator": 11}]}]},
                 "params": {"largeTextValue": "[{\\"dim\\": {\\"id\\": 21}, \\"dimFilters\\": [{\\"name\\": \\"Big\\", \\"value\\": \\"B\\"}]}]", "paramCheckItemId": 3},
                 "actions": [{"f7": "indicatordim", "row": 0}, {"selectRows": "dimentry", "rows": [0]}, {"click": "dimfilters"}, {"operate": "ok"}]}""");
        // Loaded filters are shown by name, each followed by a semicolon.
        assertEquals("Big;", result.getJSONObject("data").getJSONArray("dimentry").getJSONObject(0).getString("dimfilters"));
        assertEquals("[22]", record(result, 1, "f7").getJSONArray("rows").toJSONString());
        JSONObject filters = record(result, 3, "showForm").getJSONObject("params");
        assertEquals("pur_order", filters.getString("formId"));
        assertEquals("supplier", filters.getString("field"));
        JSONObject returned = record(result, 4, "returnData").getJSONObject("data");
        assertEquals("Supplier", returned.getString("data_desc"));
        // The returned entries carry the dim's number, which the loaded value did not have.
        assertEquals("supplier", JSONObject.parseArray(returned.getString("data_tag")).getJSONObject(0).getJSONObject("dim").getString("number"));
        // A zero check item id with one empty row: every stored dim is offered.
        JSONObject noCheckItem = run("""
                {"form": "pbd_dim_databind", "plugins": ["kd.scm.pbd.formplugin.PbdDimDatabindPlugin"],
                 "store": {"pbd_dim": [{"id": 21}, {"id": 22}]}, "params": {"paramCheckItemId": 0}, "data": {"dimentry": [{}]},
                 "actions": [{"f7": "indicatordim", "row": 0}]}""");
        assertEquals("[21,22]", record(noCheckItem, 1, "f7").getJSONArray("rows").toJSONString());
    }
}
