/*
 * Picks the fields that match one target field: the same property class, the same property type
 * and the same referenced entity.
 */
package kd.scm.pbd.common.strategy;

import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 类型策略：只取与目标字段类型相同的字段（同种属性、同值类型，基础资料须指向同一实体）。
 */
public class TypeSelectStategy implements IColsSelectStrategy {

    private final IDataEntityProperty targetProperty;

    public TypeSelectStategy(IDataEntityProperty targetProperty) {
        this.targetProperty = targetProperty;
    }

    @Override
    public boolean accept(IDataEntityProperty property) {
        // The classes are compared exactly, not with instanceof, so a subclass of the target's
        // property class is turned away.
        return property.getClass() == targetProperty.getClass() && property.getPropertyType() == targetProperty.getPropertyType()
                && Objects.equals(refEntity(property), refEntity(targetProperty));
    }

    /**
     * Any property that is not a DynamicProperty gives null, so two such properties pass this test
     * and only their class and type decide.
     */
    private static String refEntity(IDataEntityProperty property) {
        return property instanceof DynamicProperty ? ((DynamicProperty) property).getRefEntity() : null;
    }
}
