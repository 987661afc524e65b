/* Stand-in for the host platform's designed drop-down field: its items; it registers a drop-down property. */
package kd.bos.metadata.entity.commonfield;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.ComboProp;

public class ComboField extends Field<ComboProp> {

    private List<ComboItem> items;

    public List<ComboItem> getItems() {
        return items;
    }

    public void setItems(List<ComboItem> items) {
        this.items = items;
    }

    @Override
    protected DynamicProperty createDynamicProperty() {
        return new ComboProp(getKey());
    }
}
