/* Stand-in for the host platform's progress bar listener, called on each tick. */
package kd.bos.form.control.events;

public interface ProgresssListener {

    void onProgress(ProgressEvent event);
}
