package kd.scm.pbd.business.analyserpt.builder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.scm.pbd.business.indicator.model.PbdIndicator;
import kd.sdk.scm.pbd.analyse.PbdAnalyseQueryContext;
import kd.sdk.scm.pbd.analyse.PbdQueryConfig;
import kd.sdk.scm.pbd.analyse.filter.AbstractPbdQueryFilter;

/**
 * Builds an analysis report's query from its configuration (pbd_analyse_config): a dimension per
 * filterdimmapentry row, and from the page's values the filter rows of each indicator.
 */
public class AnalyseQueryConfigUtils {

    /** The dimension of a filterdimmapentry row: its property, filter type and class, and the indicator fields of its rows. */
    public static PbdQueryConfig parseQueryConfig(DynamicObject filterDimMapEntry) {
        PbdQueryConfig config = new PbdQueryConfig();
        config.setQueryProperty(filterDimMapEntry.getString("propertykey"));
        config.setQueryType(filterDimMapEntry.getString("filtertype"));
        config.setQueryClassName(filterDimMapEntry.getString("filterclass"));
        for (DynamicObject row : filterDimMapEntry.getDynamicObjectCollection("subentryentity")) {
            DynamicObject indicator = row.getDynamicObject("indicator");
            if (indicator != null && StringUtils.isNotBlank(row.getString("field"))) {
                config.getIndicatorFields().put(indicator.getLong("id"), row.getString("field"));
            }
        }
        setConfigQueryType(config);
        return config;
    }

    /** Prepares the dimension's filter: a custom type's class, else the built-in filter; none for a custom type without a class. */
    public static void setConfigQueryType(PbdQueryConfig config) {
        String type = config.getQueryType();
        if ("4".equals(type) || "5".equals(type) || "6".equals(type)) {
            config.setQueryFilter(StringUtils.isBlank(config.getQueryClassName()) ? null
                    : (AbstractPbdQueryFilter) TypesContainer.createInstance(config.getQueryClassName()));
        } else {
            config.setQueryFilter(new AbstractPbdQueryFilter() {
            });
        }
    }

    /** Each dimension with a value gives each of its indicators a filter row on the mapped field. */
    public static void fillQueryCondition(PbdAnalyseQueryContext context) {
        for (PbdQueryConfig config : context.getMcmQueryConfigs()) {
            Object value = context.getParams().get(config.getQueryProperty());
            if (value == null || config.getQueryFilter() == null) {
                continue;
            }
            String compareType = config.getQueryFilter().getCompareType(config);
            for (Map.Entry<Long, String> field : config.getIndicatorFields().entrySet()) {
                SimpleFilterRow row = new SimpleFilterRow();
                row.setFieldName(field.getValue());
                row.setCompareType(value instanceof Collection ? "in" : compareType);
                for (Object item : value instanceof Collection ? (Collection<?>) value : List.of(value)) {
                    FilterValue filterValue = new FilterValue();
                    filterValue.setValue(item);
                    row.getValue().add(filterValue);
                }
                context.getIndicatorFilterRows().computeIfAbsent(field.getKey(), id -> new ArrayList<>()).add(row);
            }
        }
    }

    /**
     * Puts the query's filter rows in the indicator's data range (and its sub-indicators'), in place
     * of its own rows on the same fields.
     */
    public static void replaceIndicatorFilter(PbdAnalyseQueryContext context, PbdIndicator indicator) {
        List<SimpleFilterRow> rows = context.getIndicatorFilterRows().get(indicator.getId());
        if (rows != null) {
            FilterCondition condition = StringUtils.isBlank(indicator.getFilterCondition()) ? new FilterCondition()
                    : JSON.parseObject(indicator.getFilterCondition(), FilterCondition.class);
            condition.getFilterRow().removeIf(own -> rows.stream().anyMatch(row -> row.getFieldName().equals(own.getFieldName())));
            condition.getFilterRow().addAll(rows);
            indicator.setFilterCondition(JSON.toJSONString(condition));
        }
        if (indicator.getSubIndicators() != null) {
            indicator.getSubIndicators().forEach(subIndicator -> replaceIndicatorFilter(context, subIndicator));
        }
    }
}
