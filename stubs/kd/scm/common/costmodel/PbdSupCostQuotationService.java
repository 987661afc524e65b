/*
 * Replacement for the maker's shared cost model library (not served): supplier cost quotation
 * bills (pbd_costquobill) from a cost model's sheet (see PbdCostModelSpreadService). Each data row
 * whose first cell names a quotation line gives one bill: the model's tree with the row's leaf cells
 * as values. processData works out the formula rows (itemtype 9 subtotal, 10 formula, 11 total, by
 * calformula_tag's expression over the rows' keys) and the bill's price: its total, else the sum
 * of its amount rows (itemtype 2 and 3).
 */
package kd.scm.common.costmodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.MapContext;

public class PbdSupCostQuotationService {

    private static final List<String> FORMULA_TYPES = List.of("9", "10", "11");
    private static final List<String> AMOUNT_TYPES = List.of("2", "3");
    private static final JexlEngine JEXL = new JexlBuilder().strict(true).create();

    /** The custom columns the sheet keeps: its header's columns less the leaf columns, all when the sheet can't tell. */
    public static int getCusColsCount(String json, int maxdeep, int leafcount, LinkedHashMap<String, Object> cusCols) {
        JSONArray rows = rows(json);
        int columns = 0;
        for (int i = 0; i < Math.min(maxdeep, rows.size()); i++) {
            columns = Math.max(columns, rows.getJSONArray(i).size());
        }
        int count = columns - leafcount;
        return count < 0 || count > cusCols.size() ? cusCols.size() : count;
    }

    /** A test's bill: the first data row, with the model's test values where the row is empty; nothing is looked up. */
    public static List<DynamicObject> saveCostquobill(String spreadJson, Long costmodelId, Map<Object, Map<String, Object>> quoentryMap,
                                                      String quobillid, boolean isTest) {
        return saveCostquobill(spreadJson, quoentryMap, costmodelId, quobillid, null, isTest);
    }

    /** The bills of the sheet's rows whose first cell is a line of quoentryMap; a line's saved bill is updated. */
    public static List<DynamicObject> saveCostquobill(String spreadJson, Map<Object, Map<String, Object>> quoentryMap, Long costmodelId,
                                                      String quobillid, DynamicObject head, boolean isTest) {
        DynamicObject costModel = BusinessDataServiceHelper.loadSingleFromCache(costmodelId, "pbd_costmodel");
        int depth = costModel.getInt("maxdepth");
        List<DynamicObject> tree = costModel.getDynamicObjectCollection("treeentryentity");
        int leafCount = (int) tree.stream().filter(row -> row.getBoolean("isleaf")).count();
        int firstLeafColumn = getCusColsCount(spreadJson, depth, leafCount, PbdCostModelSpreadService.getcusCols());
        Map<String, Map<String, Object>> lines = new HashMap<>();
        if (quoentryMap != null) {
            quoentryMap.forEach((entryId, line) -> lines.put(String.valueOf(entryId), line));
        }
        JSONArray rows = rows(spreadJson);
        List<DynamicObject> bills = new ArrayList<>();
        for (int r = depth; r < (isTest ? depth + 1 : rows.size()); r++) {
            JSONArray cells = r < rows.size() ? rows.getJSONArray(r) : new JSONArray();
            String entryId = cells.isEmpty() || cells.get(0) == null ? null : cells.getString(0);
            Map<String, Object> line = lines.get(entryId);
            if (!isTest && line == null) {
                continue;
            }
            DynamicObject bill = isTest ? null : BusinessDataServiceHelper.loadSingleFromCache("pbd_costquobill", new QFilter[]{
                    new QFilter("quobillid", "=", quobillid).and("quobillentryid", "=", entryId).and("turns", "=", head == null ? 0 : head.getInt("turns"))});
            bill = bill == null ? BusinessDataServiceHelper.newDynamicObject("pbd_costquobill") : bill;
            bill.set("costmodel", costModel);
            if (line != null) {
                bill.set("quobillid", quobillid);
                bill.set("quobillentryid", entryId);
                bill.set("srcbillentryid", line.get("srcentryid") == null ? null : line.get("srcentryid").toString());
                bill.set("srcbillid", line.get("srcbillid") == null ? null : line.get("srcbillid").toString());
                bill.set("srcbilltype", line.get("srcbilltype"));
                bill.set("supplier", BusinessDataServiceHelper.loadSingleFromCache(line.get("supplier"), "bd_supplier"));
                bill.set("turns", head == null ? 0 : head.getInt("turns"));
            }
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("treeentryentity");
            entries.clear();
            int column = firstLeafColumn;
            for (DynamicObject modelRow : tree) {
                DynamicObject entry = entries.addNew();
                entry.set("costitementryid", modelRow.getLong("id"));
                entry.set("costitem", modelRow.get("costitem"));
                entry.set("key", modelRow.getString("key"));
                entry.set("isleaf", modelRow.getBoolean("isleaf"));
                entry.set("itemtype", modelRow.getString("itemtype"));
                entry.set("calformula_tag", modelRow.getString("calformula_tag"));
                entry.set("seq", entries.size());
                if (modelRow.getBoolean("isleaf")) {
                    String value = column < cells.size() && cells.get(column) != null ? cells.getString(column) : null;
                    entry.set("value", StringUtils.isBlank(value) && isTest ? modelRow.getString("testvalue") : value);
                    column++;
                }
            }
            bills.add(bill);
        }
        return Arrays.asList(processData(bills.toArray(new DynamicObject[0])));
    }

    /** Works out each bill's formula rows, amounts and price. */
    public static DynamicObject[] processData(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("treeentryentity");
            Map<String, Double> values = new HashMap<>();
            Map<DynamicObject, String> formulas = new LinkedHashMap<>();
            for (DynamicObject entry : entries) {
                values.put(entry.getString("key"), number(entry.getString("value")));
                if (FORMULA_TYPES.contains(entry.getString("itemtype")) && StringUtils.isNotBlank(entry.getString("calformula_tag"))) {
                    formulas.put(entry, entry.getString("calformula_tag"));
                }
            }
            // A formula may use another formula's row: each pass takes the values of the pass before.
            for (int pass = 0; pass <= formulas.size(); pass++) {
                formulas.forEach((entry, tag) -> {
                    String expression = SerializationUtils.fromJsonString(tag, CRFormula.class).getExpression();
                    try {
                        double result = ((Number) JEXL.createExpression(expression).evaluate(new MapContext(new HashMap<>(values)))).doubleValue();
                        values.put(entry.getString("key"), result);
                        entry.set("value", BigDecimal.valueOf(result).stripTrailingZeros().toPlainString());
                    } catch (JexlException | ArithmeticException | NumberFormatException e) {
                        entry.set("value", null);
                    }
                });
            }
            BigDecimal total = null;
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject entry : entries) {
                String type = entry.getString("itemtype");
                if (entry.getString("value") != null && (AMOUNT_TYPES.contains(type) || FORMULA_TYPES.contains(type))) {
                    BigDecimal amount = BigDecimal.valueOf(values.get(entry.getString("key")));
                    entry.set("curvalue", amount);
                    entry.set("localvalue", amount);
                    total = total == null && "11".equals(type) ? amount : total;
                    sum = AMOUNT_TYPES.contains(type) ? sum.add(amount) : sum;
                }
            }
            bill.set("price", total != null ? total : sum);
        }
        return bills;
    }

    private static double number(String value) {
        try {
            return value == null || value.isBlank() ? 0 : Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JSONArray rows(String json) {
        try {
            JSONArray rows = json == null ? null : JSON.parseObject(json).getJSONArray("rows");
            return rows == null ? new JSONArray() : rows;
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
