/*
 * Decides, property by property, whether a field enters the entity field tree.
 */
package kd.scm.pbd.common.strategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 字段选择策略：决定实体的哪些字段进入字段树。
 */
public interface IColsSelectStrategy {

    boolean accept(IDataEntityProperty property);
}
