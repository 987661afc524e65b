/*
 * Exercises the formula editor plugin. It covers opening with a field tree, hiding buttons by
 * type, inserting operators, aggregates and fields at the cursor, the function dialog, tree
 * search, the variable pre-handle dialog, trial calculation, and checking on OK. The formula
 * helper always sends the TREE field tree and a small store of one supplier and two orders, and
 * callers append params after treenodes. The hidden helper reduces step 0 to the keys the plugin
 * hid, in the order it hid them.
 */
package kd.scm.pbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.ScriptTest;

/** The formula editor and its variable pre-handle dialog. */
class FormulaPluginsTest extends ScriptTest {

    /**
     * Escaped three times because the tree is JSON inside a JSON string inside a Java string. The
     * root scm_order holds the leaf amount and the entry billentry, which holds the leaf
     * billentry.qty.
     */
    private static final String TREE = "{\\\"id\\\": \\\"scm_order\\\", \\\"text\\\": \\\"订单\\\", \\\"children\\\": ["
            + "{\\\"parentid\\\": \\\"scm_order\\\", \\\"id\\\": \\\"amount\\\", \\\"text\\\": \\\"金额\\\"},"
            + "{\\\"parentid\\\": \\\"scm_order\\\", \\\"id\\\": \\\"billentry\\\", \\\"text\\\": \\\"明细\\\", \\\"children\\\": ["
            + "{\\\"parentid\\\": \\\"billentry\\\", \\\"id\\\": \\\"billentry.qty\\\", \\\"text\\\": \\\"数量\\\"}]}]}";

    /**
     * Order 11 has amount 100 and quantities 2 and 4. Order 12 has amount 5 and quantity 1. Both
     * point to supplier 1 with level 2, and the trial test uses these numbers.
     */
    private static JSONObject formula(String params, String actions) {
        return run("{\"form\": \"pbd_formula\", \"plugins\": [\"kd.scm.pbd.formplugin.PbdFormulaEditPlugin\"],"
                + " \"params\": {\"treenodes\": \"" + TREE + "\"" + params + "},"
                + " \"store\": {\"scm_supplier\": [{\"id\": 1, \"level\": 2}],"
                + "  \"scm_order\": [{\"id\": 11, \"amount\": 100, \"supplier\": 1, \"billentry\": [{\"qty\": 2}, {\"qty\": 4}]},"
                + "                {\"id\": 12, \"amount\": 5, \"supplier\": 1, \"billentry\": [{\"qty\": 1}]}]},"
                + " \"actions\": [" + actions + "]}");
    }

    /**
     * Only visible records with value false count, and their keys are flattened in record order.
     * The list assertions therefore also fix the order in which the plugin hides controls.
     */
    private static List<Object> hidden(JSONObject result) {
        return records(result, 0, "visible").stream().filter(record -> !record.getBooleanValue("value"))
                .flatMap(record -> record.getJSONArray("keys").stream()).collect(Collectors.toList());
    }

    @Test
    void openingFillsTheFormulaAndTranslatesIt() {
        // Opening translates field ids into tree texts, so sum(billentry.qty) * amount reads as
        // sum(数量) * 金额. Without a type param, only the two trial controls are hidden.
        JSONObject result = formula(", \"formula\": \"{\\\"expression\\\": \\\"sum(billentry.qty) * amount\\\"}\"", "");
        assertEquals("sum(数量) * 金额", result.getJSONObject("data").getString("ftranexpr"));
        assertEquals("scm_order", record(result, 0, "tree").getJSONObject("node").getString("id"));
        assertEquals(List.of("trycaldatas", "trycal"), hidden(result));
    }

    @Test
    void typeHidesTheButtonsItDoesNotSupportAndViewLocksTheEditor() {
        // Type 1 hides the aggregate and logical buttons and var_prehandle. Type 2 hides the
        // comparison, if and logical buttons. With VIEW status and no treenodes, the tree root
        // gets a placeholder text, the whole form is disabled through an enable record on
        // pbd_formula, and the operate panel is hidden.
        assertEquals(List.of("btnsum", "btnavg", "btnmin", "btnmax", "btncount", "btnand", "btnor", "var_prehandle", "trycaldatas", "trycal"),
                hidden(formula(", \"type\": 1", "")));
        assertEquals(List.of("btnequal", "btnnotequal", "btnlessthen", "btnmorethen", "btnlessequal", "btnmoreequal", "btnif", "btnand",
                "btnor", "trycaldatas", "trycal"), hidden(formula(", \"type\": 2", "")));
        JSONObject viewed = run("{\"form\": \"pbd_formula\", \"plugins\": [\"kd.scm.pbd.formplugin.PbdFormulaEditPlugin\"], \"status\": \"VIEW\"}");
        assertEquals("字段列表", record(viewed, 0, "tree").getJSONObject("node").getString("text"));
        assertEquals(List.of("pbd_formula"), record(viewed, 0, "enable").getJSONArray("keys"));
        assertTrue(hidden(viewed).contains("operatepanel"));
    }

    @Test
    void operatorsAndAggregatesGoInAtTheCursor() {
        // Trace: ( is inserted, then sum with nothing selected warns at step 2 and still inserts
        // sum(). max with the entry node billentry selected warns at step 4 and inserts max(). avg
        // with the leaf selected inserts avg(billentry.qty). Then come *, ), <>, and, and the if
        // template. Each piece is placed at the cursor with no added spaces.
        JSONObject result = formula("", """
                {"click": "btnleft"}, {"click": "btnsum"}, {"treeClick": "tv_fields", "node": "billentry"}, {"click": "btnmax"},
                {"treeClick": "tv_fields", "node": "billentry.qty"}, {"click": "btnavg"}, {"click": "btnmultiplication"},
                {"click": "btnright"}, {"click": "btnnotequal"}, {"click": "btnand"}, {"click": "btnif"}""");
        assertEquals("请选择对象属性。", record(result, 2, "notification").getString("text"));
        assertEquals("请选择具体属性。", record(result, 4, "notification").getString("text"));
        assertEquals("(sum()max()avg(billentry.qty)*)<>andif( , , )", result.getJSONObject("data").getString("fexpression"));
        // With no treenodes, clicking node "0" still leads sum to the specific-property warning at
        // step 2.
        JSONObject noTree = run("{\"form\": \"pbd_formula\", \"plugins\": [\"kd.scm.pbd.formplugin.PbdFormulaEditPlugin\"],"
                + " \"actions\": [{\"treeClick\": \"tv_fields\", \"node\": \"0\"}, {\"click\": \"btnsum\"}]}");
        assertEquals("请选择具体属性。", record(noTree, 2, "notification").getString("text"));
    }

    @Test
    void doubleClickInsertsTheNodeUnlessNotEnabled() {
        // nodeIsEnabled maps node ids to flags. amount is true and is inserted. billentry.qty is
        // false and is ignored, so both the expression and its translation hold only amount.
        JSONObject result = formula(", \"nodeIsEnabled\": {\"amount\": true, \"billentry.qty\": false}", """
                {"treeDoubleClick": "tv_fields", "node": "amount"}, {"treeDoubleClick": "tv_fields", "node": "billentry.qty"}""");
        assertEquals("amount", result.getJSONObject("data").getString("fexpression"));
        assertEquals("金额", result.getJSONObject("data").getString("ftranexpr"));
    }

    @Test
    void functionDialogInsertsTheChosenFunction() {
        // The function dialog at step 1 gets the entitynumber param and a functiontypes list that
        // includes sum. Its returned text is inserted, and an empty return at the last step leaves
        // the expression unchanged.
        JSONObject result = formula(", \"entitynumber\": \"scm_order\"", """
                {"click": "btnfunction"}, {"closed": "btnfunction", "returnData": "max(amount)"}, {"closed": "btnfunction", "returnData": ""}""");
        JSONObject shown = record(result, 1, "showForm");
        assertEquals("scm_order", shown.getJSONObject("params").getString("entitynumber"));
        assertTrue(shown.getJSONObject("params").getString("functiontypes").contains("\"sum\""));
        assertEquals("max(amount)", result.getJSONObject("data").getString("fexpression"));
    }

    @Test
    void clearEmptiesAndBackspaceDeletesBeforeTheCursor() {
        // Setting the text puts the cursor at its end, so backspace removes the last character,
        // turning amount*22 into amount*2. clr empties the text, and btnadd then inserts + at
        // position 0.
        JSONObject result = formula("", """
                {"set": "fexpression", "value": "amount*22"}, {"click": "backspace"}, {"click": "clr"}, {"click": "btnadd"}""");
        assertEquals("+", result.getJSONObject("data").getString("fexpression"));
        JSONObject typed = formula("", "{\"set\": \"fexpression\", \"value\": \"amount*22\"}, {\"click\": \"backspace\"}");
        assertEquals("amount*2", typed.getJSONObject("data").getString("fexpression"));
    }

    @Test
    void changedExpressionIsTranslatedOrTellsTheSyntaxError() {
        // amount + has no right operand. Instead of a translation, ftranexpr then holds the parser
        // message, which contains "parsing error".
        JSONObject result = formula("", "{\"set\": \"fexpression\", \"value\": \"amount + \"}");
        assertTrue(result.getJSONObject("data").getString("ftranexpr").contains("parsing error"));
    }

    @Test
    void searchKeepsTheNodesWhoseTextHoldsIt() {
        // The search text is a character in billentry.qty's text. At step 1 the root keeps only
        // the path root → billentry → billentry.qty, so the root has one child. An empty search at
        // step 2 restores both children.
        JSONObject result = formula("", "{\"search\": \"searchfield\", \"text\": \"数\"}, {\"search\": \"searchfield\", \"text\": \"\"}");
        JSONObject found = record(result, 1, "tree").getJSONObject("node");
        assertEquals("billentry.qty", found.getJSONArray("children").getJSONObject(0).getJSONArray("children").getJSONObject(0).getString("id"));
        assertEquals(1, found.getJSONArray("children").size());
        assertEquals(2, record(result, 2, "tree").getJSONObject("node").getJSONArray("children").size());
    }

    @Test
    void varPrehandleOpensWithOneItemPerNewVariable() {
        // The stored pre-handle covers only amount. The dialog gets one item per variable of the
        // expression in expression order, so amount keeps its item and billentry.qty gets a new
        // one. On close, data_desc fills var_prehandle and data_tag fills var_prehandle_tag.
        JSONObject result = formula(", \"formula\": \"{\\\"expression\\\": \\\"amount + sum(billentry.qty)\\\", \\\"formulaVarPrehandle\\\": "
                + "{\\\"desc\\\": \\\"amount->amount*2\\\", \\\"varPrehandleItems\\\": [{\\\"variable\\\": \\\"amount\\\", \\\"desc\\\": \\\"amount*2\\\"}]}}\"",
                "{\"click\": \"var_prehandle\"}, {\"closed\": \"var_prehandle\", \"returnData\": {\"data_tag\": \"{}\", \"data_desc\": \"none\"}}");
        JSONObject prehandle = JSON.parseObject(record(result, 1, "showForm").getJSONObject("params").getString("param_var_prehandle"));
        assertEquals(List.of("amount", "billentry.qty"), prehandle.getJSONArray("varPrehandleItems").stream()
                .map(item -> ((JSONObject) item).getString("variable")).collect(Collectors.toList()));
        assertEquals("none", result.getJSONObject("data").getString("var_prehandle"));
        assertEquals("{}", result.getJSONObject("data").getString("var_prehandle_tag"));
    }

    @Test
    void trialDataIsPickedAndTrialCalculationShowsEachResult() {
        // Steps: trycaldatas opens the scm_order list at step 1. An empty selection closes at step
        // 2, and [11, 12] closes at step 3. Reopening at step 4 preselects both rows, and trycal
        // at step 5 shows results keyed by order id. Order 11: amount 100 passes the
        // if-pre-handle, plus (2+4)×2 = 112. Order 12: amount 5 fails the if and becomes 0, plus
        // 1×2 = 2.
        JSONObject result = formula(", \"formId\": \"scm_order\", \"calService\": "
                + "\"kd.scm.pbd.business.formula.service.impl.PbdDefaultFormulaCalServiceImpl\", \"formula\": \"{\\\"expression\\\": "
                + "\\\"amount + sum(billentry.qty) * supplier.level\\\", \\\"formulaVarPrehandle\\\": {\\\"varPrehandleItems\\\": "
                + "[{\\\"variable\\\": \\\"amount\\\", \\\"handleFormula\\\": {\\\"expression\\\": \\\"if(amount > 10, amount, 0)\\\"}}]}}\"", """
                {"click": "trycaldatas"}, {"closed": "ccb_trycaldata", "selectedRows": []}, {"closed": "ccb_trycaldata", "selectedRows": [11, 12]},
                {"click": "trycaldatas"}, {"click": "trycal"}""");
        assertEquals("scm_order", record(result, 1, "showForm").getJSONObject("list").getString("billFormId"));
        assertEquals(2, record(result, 4, "showForm").getJSONObject("list").getJSONArray("selectedRows").size());
        JSONObject trial = JSON.parseObject(record(result, 5, "showForm").getJSONObject("params").getString("largeTextValue"));
        assertEquals(112, trial.getIntValue("11"));
        assertEquals(2, trial.getIntValue("12"));
    }

    @Test
    void trialCalculationFailureIsShown() {
        // A calService class name that does not resolve makes trycal at step 2 show a notification
        // starting with the trial-failure prefix instead of a result form.
        JSONObject result = formula(", \"formId\": \"scm_order\", \"calService\": \"no.such.Service\"",
                "{\"closed\": \"ccb_trycaldata\", \"selectedRows\": [11]}, {\"click\": \"trycal\"}");
        assertTrue(record(result, 2, "notification").getString("text").startsWith("试算失败："));
    }

    @Test
    void okChecksTheFormulaAndReturnsItWithItsTranslation() {
        // The first OK, at step 2, rejects the dangling operator with a syntax-error message and
        // records no returnData. The second, at step 4, returns JSON whose exprTran and zh_CN
        // description both hold the translation, and then closes.
        JSONObject result = formula("", """
                {"set": "fexpression", "value": "amount + * 2"}, {"click": "btnok"},
                {"set": "fexpression", "value": "amount <> 2"}, {"click": "btnok"}""");
        assertTrue(record(result, 2, "error").getString("text").startsWith("表达式有语法错误："));
        assertNull(record(result, 2, "returnData"));
        JSONObject returned = JSON.parseObject(record(result, 4, "returnData").getString("data"));
        assertEquals("金额 <> 2", returned.getString("exprTran"));
        assertEquals("金额 <> 2", returned.getJSONObject("description").getString("zh_CN"));
        assertEquals("close", records(result, 4, "close").get(0).getString("type"));
        // 128 repetitions of "1+" plus a final "1" make 257 characters, which OK rejects at step 2
        // with the length message.
        JSONObject tooLong = formula("", "{\"set\": \"fexpression\", \"value\": \"" + "1+".repeat(128) + "1\"}, {\"click\": \"btnok\"}");
        assertEquals("表达式长度超出限制。", record(tooLong, 2, "error").getString("text"));
        assertEquals("close", record(formula("", "{\"click\": \"btncancel\"}"), 1, "close").getString("type"));
    }
}
