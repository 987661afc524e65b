/* Stand-in for the host platform's builder of row styles of a grid: the rows and their back colour, sent to the grid's client. */
package kd.bos.form.builder;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

public class ListRowStyleBuilder {

    private int[] rows = new int[0];
    private String backColor;
    private final Map<String, Object> style = new LinkedHashMap<>();

    public void setRows(int[] rows) {
        this.rows = rows;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public Map<String, Object> buildStyle() {
        style.put("bc", backColor);
        return style;
    }

    public Map<String, Object> build() {
        Map<String, Object> model = new LinkedHashMap<>();
        model.put("rows", rows);
        model.put("style", style);
        return model;
    }

    public void invokeControlMethod(IClientViewProxy proxy, String key) {
        proxy.invokeControlMethod(key, "setRowBackcolor", build());
    }
}
