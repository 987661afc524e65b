/*
 * Replacement for the maker's shared helper that follows a chosen user: the user's main job (the
 * first row of the user's "entryentity") gives the department and position of the model.
 */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

public class UserChangUtil {

    public static void userChange(IDataModel model, DynamicObject user) {
        DynamicObjectCollection jobs = user.getDynamicObjectCollection("entryentity");
        DynamicObject job = jobs.isEmpty() ? null : jobs.get(0);
        model.setValue("dept", job == null ? null : job.get("dpt"));
        model.setValue("position", job == null ? null : job.getString("position"));
    }
}
