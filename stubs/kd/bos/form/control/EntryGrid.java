/*
 * Stand-in for the host platform's entry grid: its column controls, the rows a person selected, the row and field in focus, the
 * row click listeners, and the packaging of its rows for the client: each row's cell of each operation column (metadata
 * "operationColumns": {"column": ["operation key", ...]}) goes through the package listeners, and the
 * items left visible are recorded ("operationColumn": key, row, visible).
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.PackageDataEvent;
import kd.bos.form.events.PackageDataListener;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.host.Metadata;
import kd.bos.mvc.form.FormView;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];
    private String focusField;
    private int focusRow = -1;
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private final List<Control> items = new ArrayList<>();

    /** The controls of its columns. */
    public List<Control> getItems() {
        return items;
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        this.selectRows = rows;
    }

    /** Selects the row; a focused row is the data model's current row of the entry. */
    public void selectRows(int row, boolean focus) {
        selectRows(row);
        if (focus) {
            getView().getModel().setEntryCurrentRowIndex(getKey(), row);
        }
    }

    public void setFocusField(String focusField) {
        this.focusField = focusField;
    }

    public void setFocusRow(int focusRow) {
        this.focusRow = focusRow;
    }

    public EntryState getEntryState() {
        return new EntryState(selectRows, focusField, focusRow);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public void packageRows(List<DynamicObject> rows) {
        FormView view = (FormView) getView();
        JSONObject columns = Metadata.of(view.getFormShowParameter().getFormId()).getJSONObject("operationColumns");
        for (String column : columns == null ? new ArrayList<String>() : columns.keySet()) {
            for (int row = 0; row < rows.size(); row++) {
                List<OperationColItem> items = new ArrayList<>();
                columns.getJSONArray(column).forEach(key -> items.add(new OperationColItem(key.toString())));
                PackageDataEvent event = new PackageDataEvent(view.getControl(column), rows.get(row), items);
                packageDataListeners.forEach(listener -> listener.packageData(event));
                List<String> visible = new ArrayList<>();
                items.stream().filter(OperationColItem::isVisible).forEach(item -> visible.add(item.getOperationKey()));
                view.record("operationColumn", "key", column, "row", row, "visible", visible);
            }
        }
    }
}
