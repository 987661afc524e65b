/* Stand-in for the host platform's designed control of a tab page. */
package kd.bos.metadata.form.container;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class TabPageAp extends ControlAp<Control> {
}
