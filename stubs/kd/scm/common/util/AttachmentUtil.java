/* Replacement for the maker's shared attachment helper: attachments uploaded again as files of their own. */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AttachmentUtil {

    /** Each attachment of the source rows is saved again as a new attachment record, a copy of the old one, in a new row of the target. */
    public static void reUploadAtt(DynamicObjectCollection source, DynamicObjectCollection target) {
        for (DynamicObject row : source) {
            DynamicObject file = row.getDynamicObject("fbasedataid").copy();
            file.set("id", 0L);
            SaveServiceHelper.save(new DynamicObject[]{file});
            target.addNew().set("fbasedataid", file);
        }
    }
}
