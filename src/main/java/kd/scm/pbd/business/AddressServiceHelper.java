/*
 * Matches one e-mall platform's address tree to the administrative divisions and records each
 * match as a relation row. Relations already saved for the platform are first loaded into a map
 * from address long number to division id. The addresses are then read in long number order, so
 * each parent is matched and put in that map before its children look up their division under it.
 */
package kd.scm.pbd.business;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.pbd.formplugin.util.PbdMalUtil;

/**
 * 电商地址匹配服务
 */
public class AddressServiceHelper {

    /**
     * Entity names: e-mall addresses, the saved address-to-division relations, and the
     * administrative divisions.
     */
    private static final String EMALADDRESS = "pbd_emaladdress";
    private static final String RELATION = "pbd_maladdressrel";
    private static final String DIVISION = "bd_admindivision";

    /**
     * Matches one platform's e-mall addresses under the node (all of them at the root) to the
     * administrative divisions by name: a division of the same name under the division matched to
     * the address's parent, or, without a matched parent, at the address's level. Each match is saved
     * as the relation of that division and platform. Gives sumCnt, successCnt and failCnt.
     */
    public Map<String, Integer> matchAddressByEcType(String currentNodeId, String emalType) {
        // Every query below, both the relation lookups and the address read, keeps to this
        // platform.
        QFilter filter = new QFilter("emaltype", "=", emalType);
        // Address long number to matched division id, seeded from earlier runs so a subtree can be
        // matched without matching its ancestors again.
        Map<String, Long> matched = new HashMap<>();
        for (DynamicObject relation : QueryServiceHelper.query(RELATION, "addressid,longnumber", filter.toArray())) {
            matched.put(relation.getString("longnumber"), relation.getLong("addressid"));
        }
        if (!PbdMalUtil.isRootId(currentNodeId)) {
            DynamicObject currentNode = QueryServiceHelper.queryOne(RELATION, "longnumber",
                    new QFilter[]{new QFilter("addressid", "=", Long.valueOf(currentNodeId)), filter});
            if (currentNode != null) {
                String ecLongNumber = currentNode.getString("longnumber");
                // A relation with no long number narrows the read to level-one addresses;
                // otherwise the like pattern takes the node's long number and what lies under it,
                // for example "01.02" gives "01.02" and "01.02.05".
                filter = StringUtils.isEmpty(ecLongNumber) ? filter.and("level", "=", 1) : filter.and("longnumber", "like", ecLongNumber + "%");
            }
        }
        // Parents come before their children in long number order.
        DynamicObjectCollection addresses = QueryServiceHelper.query(EMALADDRESS, "id,name,level,longnumber", filter.toArray(), "longnumber");
        int success = 0;
        for (DynamicObject address : addresses) {
            String longNumber = address.getString("longnumber");
            int dot = longNumber.lastIndexOf('.');
            // For "01.02.05" the parent key is "01.02"; a top-level number has no dot and so no
            // parent, and a parent left unmatched also gives null.
            Long parentDivision = dot < 0 ? null : matched.get(longNumber.substring(0, dot));
            // The name is paired with the parent's division when one is known, else with the
            // address's own level.
            QFilter byName = new QFilter("name", "=", address.getString("name"))
                    .and(parentDivision == null ? new QFilter("level", "=", address.getInt("level")) : new QFilter("parent", "=", parentDivision));
            DynamicObject division = QueryServiceHelper.queryOne(DIVISION, "id", byName.toArray());
            if (division == null) {
                continue;
            }
            // An existing relation of this division and platform is updated in place rather than
            // duplicated.
            DynamicObject relation = BusinessDataServiceHelper.loadSingleFromCache(RELATION,
                    new QFilter[]{new QFilter("addressid", "=", division.getLong("id")), new QFilter("emaltype", "=", emalType)});
            if (relation == null) {
                relation = ORMUtil.newDynamicObject(RELATION);
            }
            relation.set("addressid", division.getLong("id"));
            relation.set("emaltype", emalType);
            relation.set("emaladdress", address.getLong("id"));
            relation.set("longnumber", longNumber);
            relation.set("level", address.getInt("level"));
            SaveServiceHelper.save(new DynamicObject[]{relation});
            // Recorded so this address's children, which sort after it, find their parent
            // division.
            matched.put(longNumber, division.getLong("id"));
            success++;
        }
        Map<String, Integer> result = new HashMap<>();
        result.put("sumCnt", addresses.size());
        result.put("successCnt", success);
        // Unmatched addresses are skipped, so for 10 addresses with 7 matches the counts are 10, 7
        // and 3.
        result.put("failCnt", addresses.size() - success);
        return result;
    }
}
