/* Stand-in for the host platform's parameter of a bill's field tree: the bill's type and the reference property types kept out. */
package kd.bos.designer.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.BillEntityType;

public class BillTreeBuildParameter {

    private final BillEntityType billType;
    private final List<Class<?>> forbidRefPropFieldTypes = new ArrayList<>();

    public BillTreeBuildParameter(BillEntityType billType) {
        this.billType = billType;
    }

    public List<Class<?>> getForbidRefPropFieldTypes() {
        return forbidRefPropFieldTypes;
    }
}
