/* Stand-in for the host platform's progress bar: its percent and running state are recorded; listeners hear each tick. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgresssListener;
import kd.bos.mvc.form.FormView;

public class ProgressBar extends Control {

    private final List<ProgresssListener> progressListeners = new ArrayList<>();

    public void addProgressListener(ProgresssListener listener) {
        progressListeners.add(listener);
    }

    public List<ProgresssListener> getProgressListeners() {
        return progressListeners;
    }

    public void setPercent(int percent) {
        ((FormView) getView()).record("percent", "key", getKey(), "value", percent);
    }

    public void start() {
        ((FormView) getView()).record("progressStart", "key", getKey());
    }

    public void stop() {
        ((FormView) getView()).record("progressStop", "key", getKey());
    }
}
