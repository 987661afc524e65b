/* Stand-in for the host platform's click event of a chart, with the clicked point. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class ChartClickEvent extends EventObject {

    private final ChartClickArgs args;

    public ChartClickEvent(Object source, ChartClickArgs args) {
        super(source);
        this.args = args;
    }

    public ChartClickArgs getArgs() {
        return args;
    }
}
