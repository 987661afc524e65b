/* Stand-in for the host platform's spreadsheet event handler base of a plug-in: each event does nothing. */
package kd.bos.form.spread;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.form.spread.event.SpreadEvent;

public class SpreadActionAdapter implements ISpreadAction {

    protected AbstractFormPlugin plugin;

    public SpreadActionAdapter(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    public void askExecute(SpreadEvent event) {
    }

    public void invokePluginMethod(SpreadEvent event) {
    }

    public void selectedSpread(SpreadEvent event) {
    }

    public void updateCellValue(SpreadEvent event) {
    }

    public void cellIsLocked(SpreadEvent event) {
    }
}
