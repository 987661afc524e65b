/*
 * Finds a platform's goods category by number or builds it locally from the platform's category
 * API, creating any missing ancestors first by recursing up the parent chain. Each new category
 * takes its long number from its parent's and its level from the API's class.
 */
package kd.scm.pbd.business;

import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;
import kd.scm.common.helper.apiconnector.api.util.EcGroupApiUtil;

/**
 * 商城商品服务
 */
public class PbdMallGoodsServiceHelper {

    private static final String GOODSCLASS = "mdr_goodsclass";

    /**
     * Gets the platform's category of that number (mdr_goodsclass under the platform's standard), or
     * creates it, with its missing parents, from the platform's category API. item1 is the category's
     * id (0 when the platform has no such category), item2 whether it already existed.
     */
    public static Tuple<Long, Boolean> getOrCreateCategory(String categoryNumber, String platformSource) {
        // A platform without a standard can hold no categories, so the result is (0, false).
        String standard = EcApiUtil.getStandard(platformSource);
        if (standard == null) {
            return new Tuple<>(0L, false);
        }
        QFilter filter = new QFilter("number", "=", categoryNumber).and("standard", "=", Long.valueOf(standard));
        DynamicObject existing = QueryServiceHelper.queryOne(GOODSCLASS, "id,longnumber", filter.toArray());
        if (existing != null) {
            return new Tuple<>(existing.getLong("id"), true);
        }
        Map<String, Object> category = EcGroupApiUtil.getEcCategory(categoryNumber, platformSource);
        // A state of "0" counts the same as no category at all.
        if (category == null || "0".equals(String.valueOf(category.get("state")))) {
            return new Tuple<>(0L, false);
        }
        String parentNumber = String.valueOf(category.get("parentId"));
        String longNumber = categoryNumber;
        long parentId = 0L;
        // Both "0" and a missing parentId, which String.valueOf turns into "null", mark a
        // top-level category.
        if (!"0".equals(parentNumber) && !"null".equals(parentNumber)) {
            // A zero id means an ancestor could not be found or made, and the whole chain is
            // abandoned.
            parentId = getOrCreateCategory(parentNumber, platformSource).item1;
            if (parentId == 0L) {
                return new Tuple<>(0L, false);
            }
            // The parent's long number plus this number, e.g. parent "1001" and number "1002" give
            // "1001.1002".
            longNumber = QueryServiceHelper.queryOne(GOODSCLASS, "longnumber", new QFilter("id", "=", parentId).toArray())
                    .getString("longnumber") + "." + categoryNumber;
        }
        // The API's class counts from zero, so class 2 gives level 3, the level flagged as leaf
        // below.
        int level = Integer.parseInt(String.valueOf(category.get("catClass"))) + 1;
        DynamicObject created = ORMUtil.newDynamicObject(GOODSCLASS);
        created.set("number", categoryNumber);
        created.set("name", category.get("name"));
        created.set("parent", parentId);
        created.set("level", level);
        created.set("longnumber", longNumber);
        created.set("standard", Long.valueOf(standard));
        created.set("isleaf", level == 3);
        created.set("status", "C");
        created.set("enable", "1");
        // The new category's id is the first saved object's primary key.
        Object id = ((DynamicObject) SaveServiceHelper.save(new DynamicObject[]{created})[0]).getPkValue();
        return new Tuple<>(Long.valueOf(id.toString()), false);
    }
}
