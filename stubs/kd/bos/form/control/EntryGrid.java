/* Stand-in for the host platform's entry grid: the rows a person selected, the field in focus and the row click listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];
    private String focusField;
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        this.selectRows = rows;
    }

    public void setFocusField(String focusField) {
        this.focusField = focusField;
    }

    public EntryState getEntryState() {
        return new EntryState(selectRows, focusField);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }
}
