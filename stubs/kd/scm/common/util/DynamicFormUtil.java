/* Replacement for the maker's dynamic form utility: entry row values from query rows. */
package kd.scm.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.TableValueSetter;

public class DynamicFormUtil {

    /** For each row, the value of each property that the row holds under the prefix plus its name. */
    public static TableValueSetter batchBindData(DynamicObjectCollection rows, List<String> properties, String prefix) {
        TableValueSetter setter = new TableValueSetter();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            for (String property : properties) {
                if (row.getDataEntityType().getProperty(prefix + property) != null && !"id".equals(property)) {
                    setter.set(property, row.get(prefix + property), i);
                }
            }
        }
        return setter;
    }
}
