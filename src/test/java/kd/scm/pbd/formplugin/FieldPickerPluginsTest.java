/*
 * Tests three dialogs: variable pre-handle editing, field-tree picking and field sorting. The
 * pre-handle dialog is fed a serialized param_var_prehandle object. The picker and sort tests go
 * through the pick and sort helpers, which splice caller fragments into the script, so callers
 * pass params and actions without surrounding braces or brackets. The assertions read step 0 as
 * the opening and each later step as one action in order.
 */
package kd.scm.pbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.ScriptTest;

/** The variable pre-handle dialog, the field tree picker and the field sort dialog. */
class FieldPickerPluginsTest extends ScriptTest {

    /**
     * The string ends inside an open actions array, so each test appends its own actions and the
     * closing "]}". Item a carries a desc and a handleFormula. Item b carries only its variable
     * name.
     */
    private static final String PREHANDLE = "{\"form\": \"pbd_formula_var_prehandle\", \"plugins\": [\"kd.scm.pbd.formplugin.PbdFormulaVarPrehandlePlugin\"],"
            + " \"params\": {\"param_var_prehandle\": \"{\\\"desc\\\": \\\"a->a*2\\\", \\\"varPrehandleItems\\\": [{\\\"variable\\\": \\\"a\\\","
            + " \\\"desc\\\": \\\"a*2\\\", \\\"handleFormula\\\": {\\\"expression\\\": \\\"a*2\\\"}}, {\\\"variable\\\": \\\"b\\\"}]}\"}, \"actions\": [";

    @Test
    void prehandleOpensWithOneRowPerVariable() {
        // With no actions, row 0 shows the expression a*2 and keeps the serialized handleFormula
        // in its tag. Row 1 has no formula, and its tag holds the literal text "null" rather than
        // a missing value.
        JSONObject data = run(PREHANDLE + "]}").getJSONObject("data");
        assertEquals("a->a*2", data.getString("desc"));
        JSONArray rows = data.getJSONArray("entryentity");
        assertEquals("a*2", rows.getJSONObject(0).getString("handleformula"));
        assertEquals("a*2", JSON.parseObject(rows.getJSONObject(0).getString("handleformula_tag")).getString("expression"));
        assertEquals("null", rows.getJSONObject(1).getString("handleformula_tag"));
    }

    @Test
    void prehandleFormulaOfTheSelectedRowIsEditedInTheFormulaEditor() {
        // rowClick is step 1, the click that opens pbd_formula is step 2, and the close is step 3.
        // The editor gets an empty formula because the selected row b has none, and its tree lists
        // the variables a and b. The returned expression lands in row 1, the selected row, not row
        // 0.
        JSONObject result = run(PREHANDLE + """
                {"rowClick": "entryentity", "row": 1}, {"click": "handleformula"},
                {"closed": "handleformula", "returnData": "{\\"expression\\": \\"b+1\\", \\"localeExprTran\\": {\\"zh_CN\\": \\"b+1\\"}}"}]}""");
        JSONObject params = record(result, 2, "showForm").getJSONObject("params");
        assertEquals("pbd_formula", record(result, 2, "showForm").getString("formId"));
        assertEquals("", params.getString("formula"));
        assertEquals(1, params.getIntValue("type"));
        assertEquals(List.of("a", "b"), JSON.parseObject(params.getString("treenodes")).getJSONArray("children").stream()
                .map(node -> ((JSONObject) node).getString("id")).toList());
        JSONObject row = result.getJSONObject("data").getJSONArray("entryentity").getJSONObject(1);
        assertEquals("b+1", row.getString("handleformula"));
        assertEquals("b+1", JSON.parseObject(row.getString("handleformula_tag")).getString("expression"));
    }

    @Test
    void prehandleOkReturnsEveryRowAndItsSummary() {
        // OK writes one line per row as "variable->desc", with a line separator after every line,
        // including the last. Row b has no desc, so it reads "b->null". data_tag keeps both items,
        // and cancel closes with type close.
        JSONObject result = run(PREHANDLE + "{\"click\": \"btnok\"}]}");
        JSONObject returned = record(result, 1, "returnData").getJSONObject("data");
        assertEquals("a->a*2" + System.lineSeparator() + "b->null" + System.lineSeparator(), returned.getString("data_desc"));
        assertEquals(2, JSON.parseObject(returned.getString("data_tag")).getJSONArray("varPrehandleItems").size());
        assertEquals("close", record(run(PREHANDLE + "{\"click\": \"btncancel\"}]}"), 1, "close").getString("type"));
    }

    /**
     * Wraps the params fragment in braces and the actions fragment in brackets, so an empty params
     * string sends an empty params object.
     */
    private static JSONObject pick(String params, String actions) {
        return run("{\"form\": \"pbd_colstree_select\", \"plugins\": [\"kd.scm.pbd.formplugin.PbdColsTreeSelectPlugin\"],"
                + " \"params\": {" + params + "}, \"actions\": [" + actions + "]}");
    }

    /**
     * The root scm_order has three leaf children. The two billentry children have texts that begin
     * with the same two characters, which the search test relies on to get more than one match.
     */
    private static final String TREE = "\"jsonTree\": \"{\\\"id\\\": \\\"scm_order\\\", \\\"text\\\": \\\"订单\\\", \\\"children\\\": ["
            + "{\\\"parentid\\\": \\\"scm_order\\\", \\\"id\\\": \\\"amount\\\", \\\"text\\\": \\\"金额\\\"},"
            + "{\\\"parentid\\\": \\\"scm_order\\\", \\\"id\\\": \\\"billentry.qty\\\", \\\"text\\\": \\\"明细数量\\\"},"
            + "{\\\"parentid\\\": \\\"scm_order\\\", \\\"id\\\": \\\"billentry.price\\\", \\\"text\\\": \\\"明细单价\\\"}]}\"";

    @Test
    void pickerShowsTheTreeOrTellsWhyNot() {
        // In single mode the tree record at step 0 holds all three children, and the visible
        // record is true. isMulti turns it false. A missing jsonTree and an unparsable one each
        // produce a single node whose text states the reason.
        JSONObject single = pick(TREE, "");
        assertEquals(3, record(single, 0, "tree").getJSONObject("node").getJSONArray("children").size());
        assertEquals(true, record(single, 0, "visible").getBoolean("value"));
        assertEquals(false, record(pick(TREE + ", \"isMulti\": true", ""), 0, "visible").getBoolean("value"));
        assertEquals("没有指定实体对象。", record(pick("", ""), 0, "tree").getJSONObject("node").getString("text"));
        assertEquals("字段树解析失败。", record(pick("\"jsonTree\": \"{bad\"", ""), 0, "tree").getJSONObject("node").getString("text"));
    }

    @Test
    void pickerOkReturnsTheClickedOrCheckedFields() {
        // In single mode the clicked node's id and text come back as a one-element JSON array. In
        // multi mode, four ids are checked, including gone, which is absent from the tree, and
        // then billentry.price is unchecked. Only scm_order and billentry.qty remain, in check
        // order, and gone is dropped.
        JSONObject single = pick(TREE, "{\"treeClick\": \"tree\", \"node\": \"amount\"}, {\"click\": \"ok\"}");
        assertEquals("[{\"id\":\"amount\",\"text\":\"金额\"}]", record(single, 2, "returnData").getString("data"));
        JSONObject multi = pick(TREE + ", \"isMulti\": true", """
                {"treeCheck": "tree", "nodes": ["scm_order", "billentry.qty", "billentry.price", "gone"]},
                {"treeCheck": "tree", "nodes": ["billentry.price"], "checked": false}, {"click": "ok"}""");
        assertEquals("[{\"id\":\"scm_order\",\"text\":\"订单\"},{\"id\":\"billentry.qty\",\"text\":\"明细数量\"}]",
                record(multi, 3, "returnData").getString("data"));
        assertEquals("close", record(pick(TREE, "{\"click\": \"cancel\"}"), 1, "close").getString("type"));
    }

    @Test
    void pickerSearchGoesThroughTheMatchesOfTheSameText() {
        String again = "{\"search\": \"search\", \"text\": \"明细\"}, ";
        // Trace of the searches: the first two identical searches focus qty and then price. The
        // third finds no further match and gives the completion notification at step 3. The fourth
        // starts over at qty, and the new text at step 5 focuses amount. OK at step 6 returns
        // amount, the node the last search focused, even though no node was clicked.
        JSONObject result = pick(TREE, again + again + again + again + "{\"search\": \"search\", \"text\": \"金额\"}, {\"click\": \"ok\"}");
        assertEquals("billentry.qty", record(result, 1, "focusNode").getString("id"));
        assertEquals("billentry.price", record(result, 2, "focusNode").getString("id"));
        assertEquals("已完成搜索。", record(result, 3, "notification").getString("text"));
        assertEquals("billentry.qty", record(result, 4, "focusNode").getString("id"));
        assertEquals("amount", record(result, 5, "focusNode").getString("id"));
        assertEquals("[{\"id\":\"amount\",\"text\":\"金额\"}]", record(result, 6, "returnData").getString("data"));
    }

    /**
     * entityId is always sent, so any params fragment must begin with a comma.
     */
    private static JSONObject sort(String params, String actions) {
        return run("{\"form\": \"pbd_fieldsort\", \"plugins\": [\"kd.scm.pbd.formplugin.PbdFieldSortPlugin\"],"
                + " \"params\": {\"entityId\": \"scm_order\"" + params + "}, \"actions\": [" + actions + "]}");
    }

    @Test
    void sortOffersTheEntityFieldsAndFillsTheSavedSorts() {
        // With no comboItems param, the field combo at step 0 lists the scm_order fields id,
        // number, amount and billentry, in that order. The one saved sort fills one row with DESC.
        // A comboItems param replaces those fields, and the combo shows its zh_CN caption.
        JSONObject result = sort(", \"largeTextValue\": \"[{\\\"fieldName\\\": \\\"amount\\\", \\\"sortType\\\": \\\"DESC\\\"}]\"", "");
        List<String> values = record(result, 0, "comboItems").getJSONArray("items").stream().map(item -> ((JSONObject) item).getString("value")).toList();
        assertEquals(List.of("id", "number", "amount", "billentry"), values);
        JSONArray rows = result.getJSONObject("data").getJSONArray("entryentity");
        assertEquals(1, rows.size());
        assertEquals("DESC", rows.getJSONObject(0).getString("sorttype"));
        JSONObject given = sort(", \"comboItems\": \"[{\\\"caption\\\": {\\\"zh_CN\\\": \\\"指标A\\\"}, \\\"value\\\": \\\"1\\\"}]\"", "");
        assertEquals("指标A", record(given, 0, "comboItems").getJSONArray("items").getJSONObject(0).getString("caption"));
    }

    @Test
    void sortOkReturnsTheSortsOrRejectsARepeatedField() {
        // Of the three saved sorts, the third has an empty fieldName and is dropped, so data_tag
        // holds 2. The rest are described as "caption direction" joined by semicolons. number has
        // no sortType and shows as ascending.
        JSONObject result = sort(", \"largeTextValue\": \"[{\\\"fieldName\\\": \\\"amount\\\", \\\"sortType\\\": \\\"DESC\\\"},"
                + " {\\\"fieldName\\\": \\\"number\\\"}, {\\\"fieldName\\\": \\\"\\\"}]\"", "{\"click\": \"btnok\"}");
        JSONObject returned = record(result, 1, "returnData").getJSONObject("data");
        assertEquals("金额 降序;单号 升序", returned.getString("data_desc"));
        assertEquals(2, JSON.parseArray(returned.getString("data_tag")).size());
        // A field that appears twice gives an error at step 1 that names its caption, and no
        // returnData is recorded.
        JSONObject repeated = sort(", \"largeTextValue\": \"[{\\\"fieldName\\\": \\\"amount\\\"}, {\\\"fieldName\\\": \\\"amount\\\"}]\"",
                "{\"click\": \"btnok\"}");
        assertEquals("金额字段排序重复，请删除重复字段。", record(repeated, 1, "error").getString("text"));
        assertNull(record(repeated, 1, "returnData"));
        assertTrue(records(sort("", "{\"click\": \"btncancel\"}"), 1, "close").size() == 1);
    }
}
