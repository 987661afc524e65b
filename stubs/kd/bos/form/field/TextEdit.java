/* Stand-in for the host platform's text field, a control that may be clicked. */
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class TextEdit extends Control {
}
