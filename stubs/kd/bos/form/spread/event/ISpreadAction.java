/* Stand-in for the host platform's handler of spreadsheet events, a service of the view. */
package kd.bos.form.spread.event;

public interface ISpreadAction {

    void askExecute(SpreadEvent event);

    void invokePluginMethod(SpreadEvent event);

    void selectedSpread(SpreadEvent event);

    void updateCellValue(SpreadEvent event);

    void cellIsLocked(SpreadEvent event);
}
