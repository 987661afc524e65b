/* Stand-in for the host platform's combo box: the items it is given are recorded ("comboItems": key, items of caption and value). */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.mvc.form.FormView;

public class ComboEdit extends FieldEdit {

    public void setComboItems(List<ComboItem> comboItems) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (ComboItem item : comboItems == null ? List.<ComboItem>of() : comboItems) {
            Map<String, Object> shown = new LinkedHashMap<>();
            shown.put("caption", item.getCaption() == null ? null : item.getCaption().getLocaleValue());
            shown.put("value", item.getValue());
            items.add(shown);
        }
        ((FormView) getView()).record("comboItems", "key", getKey(), "items", items);
    }
}
