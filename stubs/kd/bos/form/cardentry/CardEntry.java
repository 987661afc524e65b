/* Stand-in for the host platform's card entry: an entry grid shown as cards, whose selection is recorded. */
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;

public class CardEntry extends EntryGrid {

    public void selectRows(int[] rows, int focusRow) {
        selectRows(rows);
        ((FormView) getView()).record("selectRows", "key", getKey(), "rows", rows);
    }
}
