/* Replacement for the maker's category utility: the leaves under goods categories (pbd_goodsclass of a source). */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class GetCategorysUtil {

    /** The ids of the categories without children among these and their descendants. */
    public static ArrayList<String> getAllLeafNode(ArrayList<String> ids, String source) {
        ArrayList<String> leaves = new ArrayList<>();
        for (String id : ids) {
            List<DynamicObject> children = Store.query("pbd_goodsclass", new QFilter("parent", "=", id), new QFilter("source", "=", source));
            if (children.isEmpty()) {
                leaves.add(id);
            } else {
                ArrayList<String> childIds = new ArrayList<>();
                children.forEach(child -> childIds.add(child.getString("id")));
                leaves.addAll(getAllLeafNode(childIds, source));
            }
        }
        return leaves;
    }
}
