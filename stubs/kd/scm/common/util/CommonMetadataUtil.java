/* Replacement for the maker's metadata helper: a combo field's items from the form's metadata ("combos": {field: {value: caption}}). */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Metadata;

public class CommonMetadataUtil {

    public static List<ComboItem> getComboProp(String formId, String field) {
        List<ComboItem> items = new ArrayList<>();
        JSONObject combos = Metadata.of(formId).getJSONObject("combos");
        JSONObject values = combos == null ? null : combos.getJSONObject(field);
        if (values != null) {
            values.forEach((value, caption) -> items.add(new ComboItem(new LocaleString(String.valueOf(caption)), value)));
        }
        return items;
    }
}
