/*
 * A field selection strategy that turns away each property whose name appears in the given list.
 */
package kd.scm.pbd.common.strategy;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 排除策略：去掉标识在 existCols 中的字段（如已映射的字段）。
 */
public class FilterStrategy implements IColsSelectStrategy {

    private final List<String> existCols;

    public FilterStrategy(List<String> existCols) {
        this.existCols = existCols;
    }

    @Override
    public boolean accept(IDataEntityProperty property) {
        // Names must match exactly. The list is kept as passed, so later changes to it change what
        // is accepted.
        return !existCols.contains(property.getName());
    }
}
