/* Replacement for the maker's shared spreadsheet helper (not served): asks the client to show hidden columns. */
package kd.scm.common.costmodel;

import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

public class SpreadUtils {

    public static void unhideColumn(String spreadKey, IClientViewProxy view, int column, int count, boolean isUndo) {
        view.invokeControlMethod(spreadKey, "unHideColumn", Map.of("isUndo", isUndo, "data", List.of(Map.of("index", column, "count", count))));
    }
}
