/*
 * Replacement for the maker's shared cost model library (not served): the sheet of a cost model.
 * The sheet (JSON {"rows": [[cell, ...], ...]}) has maxdepth header rows, then one data row per
 * quotation line. Its first columns are the custom columns (the quotation line's entry id, the
 * material, the supplier, the quantity); then one column per leaf cost item, in tree order. Each
 * tree row's name stands in the header row of its level, at the column of its first leaf.
 */
package kd.scm.common.costmodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class PbdCostModelSpreadService {

    /** The custom columns, by the key of the quotation line value they show, with their captions. */
    public static LinkedHashMap<String, Object> getcusCols() {
        LinkedHashMap<String, Object> columns = new LinkedHashMap<>();
        columns.put("srcentryid", "报价明细");
        columns.put("materialname", "物料");
        columns.put("suppliername", "供应商");
        columns.put("qty", "数量");
        return columns;
    }

    public static CostModelEntryInfo createEntryInfo(DynamicObject entry, int maxdepth) {
        CostModelEntryInfo info = new CostModelEntryInfo();
        DynamicObject costItem = entry.getDynamicObject("costitem");
        info.setName(costItem == null ? entry.getString("key") : costItem.getString("name"));
        info.setItemtype(entry.getString("itemtype"));
        info.setBizobject(entry.getString("bizobject"));
        info.setPricecomparable(entry.getBoolean("ispricecomparable"));
        Map<Long, DynamicObject> rows = new HashMap<>();
        Object model = entry.getParent();
        if (model instanceof DynamicObject) {
            ((DynamicObject) model).getDynamicObjectCollection("treeentryentity").forEach(row -> rows.put(row.getLong("id"), row));
        }
        int level = 1;
        for (DynamicObject parent = rows.get(entry.getLong("pid")); parent != null; parent = rows.get(parent.getLong("pid"))) {
            level++;
        }
        info.setHeaderRow(Math.max(Math.min(level, maxdepth), 1) - 1);
        return info;
    }

    /** The sheet of a cost model; no model gives the custom columns alone. */
    public static String createSpreadModel(DynamicObject costModel) {
        int depth = costModel == null ? 1 : Math.max(costModel.getInt("maxdepth"), 1);
        List<List<Object>> rows = new ArrayList<>();
        for (int i = 0; i <= depth; i++) {
            rows.add(new ArrayList<>());
        }
        rows.get(0).addAll(getcusCols().values());
        DynamicObjectCollection tree = costModel == null ? new DynamicObjectCollection(null, null) : costModel.getDynamicObjectCollection("treeentryentity");
        Map<Long, DynamicObject> byId = new HashMap<>();
        tree.forEach(row -> byId.put(row.getLong("id"), row));
        List<Long> named = new ArrayList<>();
        int column = getcusCols().size();
        for (DynamicObject row : tree) {
            if (!row.getBoolean("isleaf")) {
                continue;
            }
            for (DynamicObject node = row; node != null && !named.contains(node.getLong("id")); node = byId.get(node.getLong("pid"))) {
                named.add(node.getLong("id"));
                CostModelEntryInfo info = createEntryInfo(node, depth);
                List<Object> cells = rows.get(info.getHeaderRow());
                while (cells.size() <= column) {
                    cells.add(null);
                }
                cells.set(column, info.getName());
            }
            column++;
        }
        JSONObject sheet = new JSONObject();
        sheet.put("rows", rows);
        return sheet.toJSONString();
    }
}
