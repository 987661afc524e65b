/* Stand-in for the host platform's attachment panel. */
package kd.bos.form.control;

public class AttachmentPanel extends Control {
}
