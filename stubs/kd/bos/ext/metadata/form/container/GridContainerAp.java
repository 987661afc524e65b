/* Stand-in for the host platform's designed grid container: a control whose cards are placed by a grid layout (JSON). */
package kd.bos.ext.metadata.form.container;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class GridContainerAp extends ControlAp<Control> {

    private final String gridLayout;

    public GridContainerAp(String id, String key, LocaleString name, String gridLayout) {
        super(id, key, name);
        this.gridLayout = gridLayout;
    }

    public String getGridLayout() {
        return gridLayout;
    }
}
