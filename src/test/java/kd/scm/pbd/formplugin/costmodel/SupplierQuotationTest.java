/*
 * Runs the supplier quotation editor, the bill comparison and the quotation viewer over the shared
 * model, with HEADER as the model's saved sheet and, for the two viewers, two stored cost
 * quotation bills. The editor fills one row per selected line, computes the subtotal and total
 * from the typed cells, saves one bill per line and returns each line's total. The viewers fill
 * one row per stored bill. Assertions read the last updataValue call of a step for the filled
 * cells, and the step-0 client calls for column, style and lock changes.
 */
package kd.scm.pbd.formplugin.costmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** Suppliers' cost quotations: filled and saved on the sheet, shown and compared per supplier. */
class SupplierQuotationTest extends CostModelScripts {

    /**
     * Layout: columns 0 to 3 hold the detail, material, supplier and quantity. 材料费 spans steel (4)
     * and copper (5), with sub (6) on the second row. Labour is column 7 and total is column 8.
     */
    private static final String HEADER = "{\"rows\":[[\"报价明细\",\"物料\",\"供应商\",\"数量\",\"材料费\",null,null,\"人工费\",\"合计\"],"
            + "[null,null,null,null,\"钢材\",\"铜材\",\"小计\"],[]]}";
    /**
     * Two lines of one bill Q1 from supplier 501, with entry ids 81 and 82 and quantities 2 and 1;
     * showSupplier is set to true.
     */
    private static final String LINES = "{\"costmodelid\": \"2000000000011\", \"showSupplier\": \"true\", \"selectvalues\": ["
            + "{\"billid\": \"Q1\", \"srcbillid\": 61, \"srcbilltype\": \"quo_quote\", \"supplier\": 501, \"turnscount\": 1, \"srcentryid\": 71,"
            + " \"entryid\": 81, \"materialname\": \"轴\", \"suppliername\": \"甲供应商\", \"qty\": 2},"
            + "{\"billid\": \"Q1\", \"srcbillid\": 61, \"supplier\": 501, \"turnscount\": 1, \"srcentryid\": 72, \"entryid\": 82,"
            + " \"materialname\": \"壳\", \"suppliername\": \"甲供应商\", \"qty\": 1}]}";
    /**
     * Row 2 is typed as 10, 5 and 3, so sub is 15 and total is 18; row 3 is typed as 12, 6 and 2,
     * so sub is 18 and total is 20.
     */
    private static final String TYPED = "{\"cells\": \"spreadap\", \"values\": [{\"r\": 2, \"c\": 4, \"v\": \"10\"}, {\"r\": 2, \"c\": 5, \"v\": \"5\"},"
            + "{\"r\": 2, \"c\": 7, \"v\": \"3\"}, {\"r\": 3, \"c\": 4, \"v\": \"12\"}, {\"r\": 3, \"c\": 5, \"v\": \"6\"}, {\"r\": 3, \"c\": 7, \"v\": \"2\"}]}";
    /** Two suppliers' bills: B is cheaper in subtotal, A in total. */
    private static final String BILLS = ", \"pbd_costquobill\": [%s, %s]";
    /**
     * Entry ids are the bill id with one digit appended, so bill 91 has entries 911 to 916. Copper
     * is fixed at 5, and the placeholders after the ids fill steel, sub with its curvalue, labour,
     * and total with its curvalue, in that order.
     */
    private static final String BILL = "{\"id\": %d, \"supplier\": %d, \"srcbillentryid\": \"%d\", \"treeentryentity\": ["
            + "{\"id\": %d1, \"seq\": 1, \"costitementryid\": 101, \"isleaf\": false},"
            + "{\"id\": %d2, \"seq\": 2, \"costitementryid\": 102, \"isleaf\": true, \"value\": \"%s\"},"
            + "{\"id\": %d6, \"seq\": 3, \"costitementryid\": 103, \"isleaf\": true, \"value\": \"5\"},"
            + "{\"id\": %d3, \"seq\": 4, \"costitementryid\": 104, \"isleaf\": true, \"value\": \"%s\", \"curvalue\": %s},"
            + "{\"id\": %d4, \"seq\": 5, \"costitementryid\": 105, \"isleaf\": true, \"value\": \"%s\"},"
            + "{\"id\": %d5, \"seq\": 6, \"costitementryid\": 106, \"isleaf\": true, \"value\": \"%s\", \"curvalue\": %s}]}";

    private static String bills() {
        // Bill 91 (supplier 501, source entry 71) has steel 10, sub 15, labour 1 and total 16.
        // Bill 92 (supplier 502, source entry 72) has steel 8, sub 12, labour 9 and total 21.
        return String.format(BILLS, String.format(BILL, 91, 501, 71, 91, 91, "10", 91, 91, "15", "15.00", 91, "1", 91, "16", "16.00"),
                String.format(BILL, 92, 502, 72, 92, 92, "8", 92, 92, "12", "12.00", 92, "9", 92, "21", "21.00"));
    }

    private static List<Object> values(JSONArray cells, int row) {
        // Returns the values of the cells on that row, in the order they appear in the call.
        return cells.stream().map(JSONObject.class::cast).filter(cell -> cell.getIntValue("r") == row).map(cell -> cell.get("v")).toList();
    }

    private static JSONArray lastCells(JSONObject result, int step) {
        // A step may send several updataValue calls; the last one holds the final fill.
        List<JSONObject> calls = records(result, step, "clientMethod").stream().filter(r -> "updataValue".equals(r.getString("method"))).toList();
        return calls.get(calls.size() - 1).getJSONArray("args").getJSONObject(0).getJSONArray("cells");
    }

    private static List<JSONObject> calls(JSONObject result, String method) {
        // Reads only the client calls sent at opening.
        return records(result, 0, "clientMethod").stream().filter(r -> method.equals(r.getString("method"))).toList();
    }

    @Test
    void supplierFillsTheLinesSavesADraftAndSubmitsThePrices() {
        JSONObject result = run(script("pbd_supcostquotationedit", "kd.scm.pbd.formplugin.costmodel.PbdSupCostQuotationPlugIn", HEADER, "", LINES,
                "[" + TYPED + ", {\"itemClick\": \"toolbarap\", \"item\": \"btn_save\", \"operationKey\": \"\"},"
                        + "{\"itemClick\": \"toolbarap\", \"item\": \"btn_submit\", \"operationKey\": \"\"}]"));
        // Opening fills row 2 from the first line: entry id, material, supplier name and quantity.
        assertEquals(List.of("81", "轴", "甲供应商", 2), values(lastCells(result, 0), 2));
        // With showSupplier true, the first unHideColumn call reveals column 2, the supplier
        // column.
        assertEquals(2, calls(result, "unHideColumn").get(0).getJSONArray("args").getJSONObject(0).getJSONArray("data").getJSONObject(0).getIntValue("index"));
        JSONArray saved = result.getJSONObject("store").getJSONObject("saved").getJSONArray("pbd_costquobill");
        assertEquals(2, saved.size());
        // One bill is saved per line. The first bill's price is 10 + 5 + 3 = 18, and its
        // srcbillentryid copies the line's srcentryid 71.
        assertEquals(new BigDecimal("18"), saved.getJSONObject(0).getBigDecimal("price").stripTrailingZeros());
        assertEquals("71", saved.getJSONObject(0).getString("srcbillentryid"));
        assertEquals("暂存成功。", record(result, 2, "notification").getString("text"));
        // The save step refills row 2, including the computed sub 15 and total 18.
        assertEquals(List.of("81", "轴", "甲供应商", 2, "10", "5", "15", "3", "18"), values(lastCells(result, 2), 2));
        JSONObject prices = record(result, 3, "returnData").getJSONObject("data");
        assertEquals(Map.of("81", 18, "82", 20), Map.of("81", prices.getIntValue("81"), "82", prices.getIntValue("82")));
        assertTrue(record(result, 3, "close") != null);
    }

    @Test
    void viewOnlyQuotationHidesSaveAndSubmit() {
        JSONObject result = run(script("pbd_supcostquotationedit", "kd.scm.pbd.formplugin.costmodel.PbdSupCostQuotationPlugIn", HEADER, "",
                "{\"costmodelid\": \"2000000000011\", \"isonlyview\": true}", "[]"));
        // With isonlyview set, two visible records are sent at opening and the first names only
        // btn_save; without showSupplier, no column is unhidden.
        assertEquals(List.of("btn_save"), records(result, 0, "visible").get(0).getJSONArray("keys"));
        assertEquals(2, records(result, 0, "visible").size());
        assertTrue(calls(result, "unHideColumn").isEmpty());
    }

    @Test
    void comparisonShowsOneRowPerSupplierAndMarksTheLowestSubtotalAndTotal() {
        JSONObject result = run(script("pbd_costbillcompare", "kd.scm.pbd.formplugin.costmodel.PbdCostbillCompareUI", HEADER, bills(),
                "{\"costmodelid\": 2000000000011, \"costquobills\": [91, 92]}", "[]"));
        JSONArray cells = lastCells(result, 0);
        assertEquals("供应商", values(cells, 0).get(0));
        // Row 2 is bill 91 and row 3 is bill 92, each showing the supplier name followed by steel,
        // copper, sub, labour and total.
        assertEquals(List.of("甲供应商", "10", "5", "15", "1", "16"), values(cells, 2));
        assertEquals(List.of("乙供应商", "8", "5", "12", "9", "21"), values(cells, 3));
        // The second setCellStyle call marks the lowest values: supplier A's total of 16 at (2, 8)
        // and supplier B's sub of 12 at (3, 6).
        JSONArray marked = calls(result, "setCellStyle").get(1).getJSONArray("args").getJSONObject(0).getJSONArray("data");
        List<String> at = marked.stream().map(JSONObject.class::cast).map(data -> data.getJSONArray("range").getJSONObject(0))
                .map(range -> range.getIntValue("r") + "," + range.getIntValue("c")).sorted().toList();
        assertEquals(List.of("2,8", "3,6"), at);
        JSONArray hidden = calls(result, "hideColumn").get(0).getJSONArray("args").getJSONObject(0).getJSONArray("data");
        // Column 7 is labour, the only leaf in the store that has no ispricecomparable flag.
        assertEquals(List.of(7), hidden.stream().map(range -> ((JSONObject) range).getIntValue("index")).toList());
        assertEquals(1, calls(result, "lockSheet").size());
    }

    @Test
    void comparisonWithoutBillsDrawsOnlyTheModel() {
        JSONObject result = run(script("pbd_costbillcompare", "kd.scm.pbd.formplugin.costmodel.PbdCostbillCompareUI", HEADER, "",
                "{\"costmodelid\": \"2000000000011\"}", "[]"));
        // Without costquobills, only one client call is sent at opening; with no sheet and no
        // params, none is sent.
        assertEquals(1, records(result, 0, "clientMethod").size());
        assertNull(record(run(script("pbd_costbillcompare", "kd.scm.pbd.formplugin.costmodel.PbdCostbillCompareUI", "", "", "{}", "[]")), 0,
                "clientMethod"));
    }

    @Test
    void quotationViewerFillsOneRowPerBillWithBaseDataNames() {
        JSONObject script = script("pbd_showcostquotation", "kd.scm.pbd.formplugin.costmodel.PbdShowCostQuotationEdit", HEADER, bills(),
                "{\"costmodelid\": \"2000000000011\", \"costquobills\": [92]}", "[]");
        JSONObject model = script.getJSONObject("store").getJSONArray("pbd_costmodel").getJSONObject(0);
        // Entry 102 (steel) becomes a base-data item on bd_country, and bill 92's steel value is
        // set to 86, the id of the store's only country.
        model.getJSONArray("treeentryentity").getJSONObject(1).put("itemtype", "6");
        model.getJSONArray("treeentryentity").getJSONObject(1).put("bizobject", "bd_country");
        script.getJSONObject("store").getJSONArray("pbd_costquobill").getJSONObject(1).getJSONArray("treeentryentity").getJSONObject(1).put("value", "86");
        JSONObject result = run(script);
        // the viewer's header is 3 rows deep whatever the model's depth
        assertEquals(List.of(3, 2), calls(result, "insertRow").get(0).getJSONArray("args").getJSONObject(0).getJSONArray("data"));
        // Row 3 is the first row below the three header rows; its steel cell shows the country
        // name 中国 instead of the id.
        assertEquals(List.of("乙供应商", "中国", "5", "12", "9", "21"), values(lastCells(result, 0), 3));
        // a bill id that no stored bill has (deleted) gets no row
        result = run(script("pbd_showcostquotation", "kd.scm.pbd.formplugin.costmodel.PbdShowCostQuotationEdit", HEADER, bills(),
                "{\"costmodelid\": \"2000000000011\", \"costquobills\": [99, 91]}", "[]"));
        // Bill 91 takes row 3 here, and its steel cell keeps the plain value 10 because this store
        // is left unchanged.
        assertEquals(List.of("甲供应商", "10", "5", "15", "1", "16"), values(lastCells(result, 0), 3));
    }
}
