/*
 * Tests PbdCostModelUtil helpers: a row's level from parent links, the names a formula expression
 * uses, and version labels.
 */
package kd.scm.pbd.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The cost model's rules: levels in the tree, the keys a formula uses, version labels. */
class PbdCostModelUtilTest {

    @Test
    void levelCountsTheParentsAboveARow() {
        // Parent links: 2 under 1 and 3 under 2, with pid 0 on the top rows 1 and 4.
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType("treeentryentity"), null);
        Map<Object, DynamicObject> byId = new HashMap<>();
        for (long[] idAndParent : new long[][]{{1, 0}, {2, 1}, {3, 2}, {4, 0}}) {
            DynamicObject row = rows.addNew();
            row.set("id", idAndParent[0]);
            row.set("pid", idAndParent[1]);
            byId.put(idAndParent[0], row);
        }
        // The expected values fit a row index as the first argument: index 2 is id 3, three levels
        // down through 2 and 1. Index 3 is id 4, a top row at level 1.
        assertEquals(3, PbdCostModelUtil.getHierarchyLevel(2, rows, byId));
        assertEquals(1, PbdCostModelUtil.getHierarchyLevel(3, rows, byId));
    }

    @Test
    void formulaKeysAreTheNamesInTheExpression() {
        // Names come in order of appearance, with numbers such as 1.5 left out; null yields an
        // empty list.
        assertEquals(List.of("steel", "copper", "k2"), PbdCostModelUtil.tranExpression("(steel + copper) * 1.5 / k2"));
        assertEquals(List.of(), PbdCostModelUtil.tranExpression(null));
        // A blank text still yields an object, whose expression is null.
        assertNull(PbdCostModelUtil.deserialize(" ").getExpression());
    }

    @Test
    void versionLabelDropsLeadingZeros() {
        // "010" loses its leading zero and gains ".0". A non-numeric "A" is only prefixed.
        assertEquals("V10.0", PbdCostModelUtil.convertToVersion("010", "V"));
        assertEquals("VA", PbdCostModelUtil.convertToVersion("A", "V"));
    }
}
