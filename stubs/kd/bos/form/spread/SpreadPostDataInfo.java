/* Stand-in for the host platform's data a spreadsheet control posts with an event. */
package kd.bos.form.spread;

import java.util.LinkedHashMap;
import java.util.List;

public class SpreadPostDataInfo {

    private LinkedHashMap<String, Object> invokeParams;
    private List<Integer> selRows;
    private List<Integer> selCols;

    public LinkedHashMap<String, Object> getInvokeParams() {
        return invokeParams;
    }

    public void setInvokeParams(LinkedHashMap<String, Object> invokeParams) {
        this.invokeParams = invokeParams;
    }

    public List<Integer> getSelRows() {
        return selRows;
    }

    public List<Integer> getSelCols() {
        return selCols;
    }
}
