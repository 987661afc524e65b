/* Stand-in for the host platform's designed control of an entry grid. */
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp<Control> {
}
