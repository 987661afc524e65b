/* Stand-in for the host platform's designed control of an entry's field. */
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class EntryFieldAp extends ControlAp<Control> {
}
