/*
 * Stand-in for the host platform's spreadsheet control and the sheet its client shows. The sheet is
 * JSON {"rows": [[cell, ...], ...]}, given plain or as "base64" + Base64 of its gzip. The client
 * methods setSpreadJson, updataValue ({cells: [{r, c, v}]}) and insertRow ({data: [row, count]})
 * change the sheet; getSpreadJson ({invokemethod}) posts the sheet back to invokePluginMethod. Other
 * methods only show.
 */
package kd.bos.form.spread;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class Spread extends Control {

    private final List<List<Object>> rows = new ArrayList<>();
    private SpreadPostDataInfo postDataInfo = new SpreadPostDataInfo();

    public SpreadPostDataInfo getPostDataInfo() {
        return postDataInfo;
    }

    public void setPostDataInfo(SpreadPostDataInfo postDataInfo) {
        this.postDataInfo = postDataInfo;
    }

    /** The client runs a method of the sheet. */
    @SuppressWarnings("unchecked")
    public void clientMethod(String method, Object arg) {
        Map<String, Object> params = arg instanceof Map ? (Map<String, Object>) arg : Map.of();
        switch (method) {
            case "setSpreadJson":
                rows.clear();
                JSONArray sheet = JSON.parseObject(decode((String) arg)).getJSONArray("rows");
                sheet.forEach(row -> rows.add(new ArrayList<>((JSONArray) row)));
                break;
            case "updataValue":
                for (Map<String, Object> cell : (List<Map<String, Object>>) params.get("cells")) {
                    setCell(((Number) cell.get("r")).intValue(), ((Number) cell.get("c")).intValue(), cell.get("v"));
                }
                break;
            case "insertRow":
                List<Number> data = (List<Number>) params.get("data");
                for (int i = 0; i < data.get(1).intValue(); i++) {
                    rows.add(Math.min(data.get(0).intValue(), rows.size()), new ArrayList<>());
                }
                break;
            case "getSpreadJson":
                LinkedHashMap<String, Object> invokeParams = new LinkedHashMap<>();
                invokeParams.put("invokemethod", params.get("invokemethod"));
                invokeParams.put("data", getSpreadJson());
                ((FormView) getView()).spreadEvent(getKey(), "invokePluginMethod", invokeParams);
                break;
            default:
        }
    }

    public void setCell(int row, int column, Object value) {
        while (rows.size() <= row) {
            rows.add(new ArrayList<>());
        }
        List<Object> cells = rows.get(row);
        while (cells.size() <= column) {
            cells.add(null);
        }
        cells.set(column, value);
    }

    public String getSpreadJson() {
        JSONObject sheet = new JSONObject();
        sheet.put("rows", rows);
        return sheet.toJSONString();
    }

    private static String decode(String json) {
        if (!json.startsWith("base64")) {
            return json;
        }
        byte[] zipped = Base64.getDecoder().decode(json.substring("base64".length()));
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
