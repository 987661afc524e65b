/* Stand-in for the host platform's designed control of an entry's field: the field it shows; at run time the field's editor. */
package kd.bos.metadata.form.control;

import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class EntryFieldAp extends ControlAp<FieldEdit> {

    private Field<?> field;

    public Field<?> getField() {
        return field;
    }

    public void setField(Field<?> field) {
        this.field = field;
    }

    @Override
    public FieldEdit buildRuntimeControl() {
        return FieldAp.buildEditor(field, getKey());
    }
}
