/* Stand-in for the host platform's large text editor: a field whose full text is kept in "<key>_tag". */
package kd.bos.form.field;

public class LargeTextEdit extends FieldEdit {
}
