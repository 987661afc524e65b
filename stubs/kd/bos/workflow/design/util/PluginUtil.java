/* Stand-in for the host platform's workflow designer helper: fills a combo box from captions and values. */
package kd.bos.workflow.design.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

public class PluginUtil {

    public static void setComboForControl(Map<String, Object> captionsAndValues, ComboEdit combo) {
        List<ComboItem> items = new ArrayList<>();
        captionsAndValues.forEach((caption, value) -> items.add(new ComboItem(new LocaleString(caption), String.valueOf(value))));
        combo.setComboItems(items);
    }
}
