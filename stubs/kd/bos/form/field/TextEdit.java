/* Stand-in for the host platform's text field, a control that may be clicked. */
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
