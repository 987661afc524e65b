/*
 * A field selection strategy that accepts every property, so the field tree keeps all fields.
 */
package kd.scm.pbd.common.strategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 默认策略：所有字段。
 */
public class SimpleStrategy implements IColsSelectStrategy {

    @Override
    public boolean accept(IDataEntityProperty property) {
        return true;
    }
}
