/* Stand-in for the host platform's options of a field tree: entry key prefixes, primary keys, base data fields and their keys, property types kept out; child entities and physical fields only (entries and all fields are always in the tree here). */
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.List;

public class PropTreeBuildOption {

    private boolean includeEntryEntityAsKeyPrefix;
    private boolean includePKField;
    private boolean includeBDRefProp;
    private boolean includeBDPropPK;
    private boolean onlyPhysicsField;
    private boolean includeChildEntity;
    private List<Class<?>> forbidRefPropFieldTypes = new ArrayList<>();

    public boolean isIncludeEntryEntityAsKeyPrefix() {
        return includeEntryEntityAsKeyPrefix;
    }

    public void setIncludeEntryEntityAsKeyPrefix(boolean includeEntryEntityAsKeyPrefix) {
        this.includeEntryEntityAsKeyPrefix = includeEntryEntityAsKeyPrefix;
    }

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }

    public boolean isIncludeBDRefProp() {
        return includeBDRefProp;
    }

    public void setIncludeBDRefProp(boolean includeBDRefProp) {
        this.includeBDRefProp = includeBDRefProp;
    }

    public boolean isIncludeBDPropPK() {
        return includeBDPropPK;
    }

    public void setIncludeBDPropPK(boolean includeBDPropPK) {
        this.includeBDPropPK = includeBDPropPK;
    }

    public void setOnlyPhysicsField(boolean onlyPhysicsField) {
        this.onlyPhysicsField = onlyPhysicsField;
    }

    public void setIncludeChildEntity(boolean includeChildEntity) {
        this.includeChildEntity = includeChildEntity;
    }

    public List<Class<?>> getForbidRefPropFieldTypes() {
        return forbidRefPropFieldTypes;
    }

    public void setForbidRefPropFieldTypes(List<Class<?>> forbidRefPropFieldTypes) {
        this.forbidRefPropFieldTypes = forbidRefPropFieldTypes;
    }
}
