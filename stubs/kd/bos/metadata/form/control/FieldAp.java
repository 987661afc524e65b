/* Stand-in for the host platform's designed control of a field: the field it shows; at run time the field's editor. */
package kd.bos.metadata.form.control;

import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.LargeTextField;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldEdit> {

    private Field<?> field;

    public Field<?> getField() {
        return field;
    }

    public void setField(Field<?> field) {
        this.field = field;
    }

    /** A large text editor, a combo box or a text editor, as the field is. */
    @Override
    public FieldEdit buildRuntimeControl() {
        return buildEditor(field, getKey());
    }

    static FieldEdit buildEditor(Field<?> field, String key) {
        FieldEdit edit = field instanceof LargeTextField ? new LargeTextEdit() : field instanceof ComboField ? new ComboEdit() : new TextEdit();
        edit.setKey(key);
        return edit;
    }
}
