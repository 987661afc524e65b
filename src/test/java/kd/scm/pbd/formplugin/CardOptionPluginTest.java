/*
 * Opens the card option form as a child of a card component form and checks three things: the
 * controls it builds from the template rows in STORE, the data model it gets, and the bound values
 * it reports to the parent. The run overload wraps a template id, the parent's data and the
 * actions into one script, and reported() parses the bound-value tag from the last sendFormAction
 * record of a step. Top-level template rows become fields, the isarray row becomes a grid whose
 * child rows become columns, and option aliases serve as control keys. Step 0 is the open and the
 * n-th action is step n.
 */
package kd.scm.pbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.ScriptTest;

/** The card option form: fields and grids built from the card template, values to and from the card component. */
class CardOptionPluginTest extends ScriptTest {

    /** A template: a group with a combo without choices, an array of a data-bind and a combo, a data-bind and a combo. */
    private static final String STORE = """
            {"pbd_cardtpl": [{"id": 1, "number": "T1", "entryentity": [
              {"id": 11, "pid": 0, "optionitemkey": "title"},
              {"id": 12, "pid": 11, "optionitemkey": "text", "optionaltype": "3", "optionalconfig": "{\\"optionItemKeyAlias\\": \\"titletext\\"}"},
              {"id": 13, "pid": 0, "optionitemkey": "Series", "isarray": true},
              {"id": 14, "pid": 13, "optionitemkey": "data", "optionaltype": "2", "optionalconfig": "{\\"optionItemKeyAlias\\": \\"seriesdata\\", \\"formId\\": \\"pbd_indicator_databind\\"}"},
              {"id": 15, "pid": 13, "optionitemkey": "type", "optionaltype": "3", "optionalconfig": "{\\"optionItemKeyAlias\\": \\"seriestype\\", \\"simpleOptionalItemList\\": [{\\"value\\": \\"bar\\"}, {\\"value\\": \\"line\\"}]}"},
              {"id": 16, "pid": 0, "optionitemkey": "xAxis", "optionaltype": "2", "optionalconfig": "{\\"optionItemKeyAlias\\": \\"dims\\", \\"formId\\": \\"pbd_dim_databind\\", \\"mustInput\\": true}"},
              {"id": 17, "pid": 0, "optionitemkey": "legend", "optionaltype": "3", "optionalconfig": "{\\"optionItemKeyAlias\\": \\"legend\\", \\"simpleOptionalItemList\\": [{\\"value\\": \\"top\\", \\"name\\": \\"Top\\"}]}"}]}]}""";

    /** The option form of template 1 in a card component, which takes each report through its operation. */
    private static JSONObject run(String tplId, String parentData, String actions) {
        // The template id goes in as text, so "" opens with no template; parentData is spliced raw
        // and must be a JSON object. callBackOp names the card_option_bindvalue operation that the
        // parent runs on each report.
        return run("{\"form\": \"pbd_card_option\", \"plugins\": [\"kd.scm.pbd.formplugin.PbdCardOptionPlugin\"],"
                + " \"params\": {\"cardTplId\": \"" + tplId + "\", \"callBackOp\": \"card_option_bindvalue\"},"
                + " \"parent\": {\"form\": \"pbd_cardcomp\", \"plugins\": [\"kd.scm.pbd.formplugin.edit.PbdCardCompEdit\"], \"data\": " + parentData + "},"
                + " \"store\": " + STORE + ", \"actions\": " + actions + "}");
    }

    /** The card component's bound values as the last report of a step left them. */
    private static JSONObject reported(JSONObject result, int step) {
        // A step may report more than once, so only its last report is read.
        List<JSONObject> sent = records(result, step, "sendFormAction");
        // The bound values travel as JSON text in the parent's cardoptionbindvalue_tag and are
        // parsed here.
        return JSON.parseObject(sent.get(sent.size() - 1).getJSONObject("data").getString("cardoptionbindvalue_tag"));
    }

    @Test
    void openBuildsFieldsThenGridsFromTheTemplate() {
        // Plain fields come first and grids last, whatever the template order: the title group
        // adds its child as titletext, and the Series array adds series_entry after xAxis and
        // legend. Field keys are the option aliases, mustInput is copied onto dims, and legend's
        // choice name "Top" becomes a zh_CN caption.
        JSONObject panel = record(run("1", "{}", "[]"), 0, "controlMetadata").getJSONObject("config");
        List<JSONObject> items = panel.getJSONArray("items").toJavaList(JSONObject.class);
        assertEquals(List.of("titletext", "dims", "legend", "series_entry"), items.stream().map(item -> item.getString("key")).toList());
        assertTrue(items.get(1).getJSONObject("field").getBooleanValue("mustInput"));
        assertEquals("Top", items.get(2).getJSONObject("field").getJSONArray("items").getJSONObject(0).getJSONObject("caption").getString("zh_CN"));
        // The grid's columns are the array row's children, keyed by their aliases.
        assertEquals(List.of("seriesdata", "seriestype"), items.get(3).getJSONArray("items").stream().map(item -> ((JSONObject) item).getString("key")).toList());
    }

    @Test
    void entityTypeTakesTheFieldsAndTheGrids() {
        // A data-bind column gets a companion _tag column next to it, and the top-level data-bind
        // field dims has a dims_tag that is "" on open.
        JSONObject data = run("1", "{}", "[{\"newRow\": \"series_entry\"}]").getJSONObject("data");
        assertEquals("", data.getString("dims_tag"));
        assertEquals(List.of("id", "seriesdata", "seriesdata_tag", "seriestype"), List.copyOf(data.getJSONArray("series_entry").getJSONObject(0).keySet()));
    }

    @Test
    void dataBindFieldsOpenTheirFormWithTheValues() {
        // Steps: titletext is set at 1, dims is clicked at 2, a series row is added at 3, and
        // seriesdata is clicked at 4. The opened form receives the template id and the values so
        // far, nested by option key, so "Spend" sits under title, bindValue, text, bindValue.
        JSONObject result = run("1", "{}", """
                [{"set": "titletext", "value": "Spend"}, {"click": "dims"}, {"newRow": "series_entry"}, {"click": "seriesdata"}]""");
        JSONObject shown = record(result, 2, "showForm");
        assertEquals("pbd_dim_databind", shown.getString("formId"));
        assertEquals("1", shown.getJSONObject("params").getString("cardTplId"));
        assertEquals("Spend", JSON.parseObject(shown.getJSONObject("params").getString("CardOptionItemsWithValue"))
                .getJSONObject("title").getJSONObject("bindValue").getJSONObject("text").getString("bindValue"));
        assertEquals("pbd_indicator_databind", record(result, 4, "showForm").getString("formId"));
    }

    @Test
    void bindingPutsTheBuiltControlsInThePanel() {
        // Controls reach the panel container in the order titletext, series_entry, dims, legend,
        // each as key:type. The combo without choices becomes a TextEdit and the data-bind field
        // becomes a LargeTextEdit.
        assertEquals(List.of("titletext:TextEdit", "series_entry:EntryGrid", "dims:LargeTextEdit", "legend:ComboEdit"),
                record(run("1", "{}", "[]"), 0, "container").getJSONArray("items").toJavaList(String.class));
    }

    @Test
    void eachEditIsReportedToTheCardComponent() {
        // Steps 0 to 7: the open reports an empty legend, step 1 sets it, steps 2 to 4 add two
        // rows and focus row 1, step 5 opens that row's data-bind form, step 6 closes it with a
        // value, and step 7 deletes row 0.
        JSONObject result = run("1", "{}", """
                [{"set": "legend", "value": "top"}, {"newRow": "series_entry"}, {"newRow": "series_entry"}, {"rowClick": "series_entry", "row": 1},
                 {"click": "seriesdata"}, {"closed": "seriesdata", "returnData": {"data_desc": "Amount", "data_tag": "[11]"}}, {"deleteRow": "series_entry", "row": 0}]""");
        assertEquals("", reported(result, 0).getJSONObject("legend").getString("bindValue"));
        assertEquals("top", reported(result, 1).getJSONObject("legend").getString("bindValue"));
        // After the deletion only the row that got the data-bind remains in the Series array; its
        // data_tag becomes bindValue and its data_desc becomes bindValueDesc.
        JSONObject row = reported(result, 7).getJSONObject("Series").getJSONArray("bindValue").getJSONObject(0);
        assertEquals("[11]", row.getJSONObject("data").getString("bindValue"));
        assertEquals("Amount", row.getJSONObject("data").getString("bindValueDesc"));
        assertEquals(1, reported(result, 7).getJSONObject("Series").getJSONArray("bindValue").size());
    }

    @Test
    void theCardComponentsValuesFillTheNewData() {
        JSONObject edited = run("1", "{}", """
                [{"set": "titletext", "value": "Spend"}, {"newRow": "series_entry"}, {"set": "seriestype", "value": "line", "row": 0},
                 {"click": "seriesdata"}, {"closed": "seriesdata", "returnData": {"data_desc": "Amount", "data_tag": "[11]"}}]""");
        // The values reported at step 5 are handed back as the parent's tag, so a fresh open must
        // rebuild the title, the grid row, its data-bind pair and its combo value from them.
        JSONObject parent = new JSONObject();
        parent.put("cardoptionbindvalue_tag", reported(edited, 5).toJSONString());
        JSONObject data = run("1", parent.toJSONString(), "[]").getJSONObject("data");
        assertEquals("Spend", data.getString("titletext"));
        JSONObject row = data.getJSONArray("series_entry").getJSONObject(0);
        assertEquals(List.of("Amount", "[11]", "line"), List.of(row.getString("seriesdata"), row.getString("seriesdata_tag"), row.getString("seriestype")));
    }

    @Test
    void withoutATemplateNothingIsBuiltAndTheComponentGetsNoValues() {
        // With an empty template id, the open builds no control metadata and no fields, and it
        // still reports, sending an empty object.
        JSONObject result = run("", "{}", "[]");
        assertTrue(records(result, 0, "controlMetadata").isEmpty());
        assertFalse(result.getJSONObject("data").containsKey("titletext"));
        assertEquals(new JSONObject(), reported(result, 0));
    }
}
