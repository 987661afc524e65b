/* Stand-in for the host platform's custom chart control: its clicks carry the clicked series and data point. */
package kd.bos.form.chart;

import java.util.ArrayList;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ChartClickArgs;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.control.events.ClickListener;

public class CustomChart extends Control {

    /** A person clicked a point of the chart: its click listeners hear it. */
    public void click(ChartClickArgs args) {
        for (ClickListener listener : new ArrayList<>(getClickListeners())) {
            listener.click(new ChartClickEvent(this, args));
        }
    }
}
