/*
 * Loads the ids of the business object's rows that meet the indicator's filter condition and, when
 * ids are given, are among them. It keeps the rows that pass every post filter and sorts them by
 * the order-by list. The rows are then grouped in first-seen order by the tuple of their dimension
 * values. Each group becomes one result map: the dimension numbers with the group's values, then
 * "value" from the formula engine, where each formula variable is bound to the list of that field
 * path's values over all rows of the group.
 */
package kd.scm.pbd.business.indicator.service.impl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SortType;
import kd.bos.formula.FormulaEngine;
import kd.bos.list.FieldSort;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pbd.business.formula.model.PbdCRFormula;
import kd.scm.pbd.business.indicator.model.PbdDimEntry;
import kd.scm.pbd.business.indicator.model.PbdDimFilter;
import kd.scm.pbd.business.indicator.model.PbdDimTypeEnum;
import kd.scm.pbd.business.indicator.model.PbdIndicator;
import kd.scm.pbd.business.indicator.model.PbdIndicatorDimEntry;
import kd.scm.pbd.business.indicator.model.PbdPostFilter;
import kd.scm.pbd.business.indicator.service.PbdIndicatorService;

/**
 * Computes a basic indicator over the rows of its business object: the rows in its data range
 * (and among the given ids, when some are given) that pass its post filters, in its order, are
 * grouped by their dimension values; the formula takes each field as the list of the group's values.
 */
public class PbdBasicIndicatorServiceImpl implements PbdIndicatorService {

    /**
     * The indicator comes from the JSON in the "indicator" param, or is empty when it is absent,
     * so then there is no condition, dimension or post filter and all rows form one group; its
     * business object is always replaced by formId.
     */
    @Override
    public Object tryCal(String formId, PbdCRFormula formula, List<Object> tryCalDatas, Map<String, Object> customParams) {
        Object indicatorJson = customParams.get("indicator");
        PbdIndicator indicator = indicatorJson == null ? new PbdIndicator() : JSON.parseObject(indicatorJson.toString(), PbdIndicator.class);
        indicator.setBizObject(formId);
        return calculate(indicator, formula.getExpression(), tryCalDatas);
    }

    @Override
    public List<Map<String, Object>> calculate(PbdIndicator indicator, String expression, List<Object> pks) {
        String formId = indicator.getBizObject();
        List<QFilter> filters = new ArrayList<>();
        // A blank condition adds no filter, so the data range is every row of the object.
        if (StringUtils.isNotBlank(indicator.getFilterCondition())) {
            filters.add(new FilterBuilder(EntityMetadataCache.getDataEntityType(formId),
                    JSON.parseObject(indicator.getFilterCondition(), FilterCondition.class)).getQFilter());
        }
        // Null or empty pks mean no narrowing by id.
        if (pks != null && !pks.isEmpty()) {
            filters.add(new QFilter("id", "in", pks));
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(formId, "id", filters.toArray(new QFilter[0]))) {
            // allMatch is true on an empty list, so an indicator without post filters keeps every
            // row.
            if (indicator.getPostFilters().stream().allMatch(postFilter -> passes(row, postFilter))) {
                rows.add(row);
            }
        }
        // Sorting comes before grouping, so the LinkedHashMap keeps the groups in the order of
        // their first row after sorting.
        sort(rows, indicator.getOrderBys());
        Map<List<Object>, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            // The key lists the row's value for each dimension entry in entry order; List equality
            // puts rows with equal tuples, nulls included, in one group.
            List<Object> key = new ArrayList<>();
            for (PbdIndicatorDimEntry dimEntry : indicator.getIndicatorDimEntryList()) {
                key.add(dimValue(row, formId, dimEntry));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        List<Map<String, Object>> results = new ArrayList<>();
        groups.forEach((key, groupRows) -> {
            Map<String, Object> result = new LinkedHashMap<>();
            // Position i of the key belongs to dimension entry i, so the result's keys follow the
            // entry list.
            for (int i = 0; i < key.size(); i++) {
                result.put(indicator.getIndicatorDimEntryList().get(i).getDim().getNumber(), key.get(i));
            }
            Map<String, Object> variables = new HashMap<>();
            for (String variable : FormulaEngine.extractVariables(expression)) {
                List<Object> values = new ArrayList<>();
                // A row may add several values or none, e.g. a variable over an entry field of two
                // rows having 3 and 2 entry rows is bound to a list of 5 values.
                groupRows.forEach(row -> values.addAll(values(row, variable)));
                variables.put(variable, values);
            }
            // Put last, so each result lists the dimensions first and then "value".
            result.put("value", FormulaEngine.calculate(expression, variables));
            results.add(result);
        });
        return results;
    }

    /** The dimension value of a row: a filter's value, a period of a date, or the mapped field's value. */
    private static Object dimValue(DynamicObject row, String formId, PbdIndicatorDimEntry dimEntry) {
        String type = dimEntry.getDim().getType();
        // A filter-type dimension with no filters falls through to the mapped field below.
        if (PbdDimTypeEnum.FILTER.getVal().equals(type) && !dimEntry.getDimFilters().isEmpty()) {
            for (PbdDimFilter dimFilter : dimEntry.getDimFilters()) {
                FilterCondition condition = JSON.parseObject(dimFilter.getFilterConditionJson(), FilterCondition.class);
                QFilter filter = new FilterBuilder(EntityMetadataCache.getDataEntityType(formId), condition).getQFilter();
                // One existence query per filter per row: the first filter whose condition the
                // row's id meets gives the value, so filter order decides overlaps; no match gives
                // null.
                if (QueryServiceHelper.exists(formId, new QFilter[]{new QFilter("id", "=", row.getPkValue()), filter})) {
                    return dimFilter.getValue();
                }
            }
            return null;
        }
        Object value = null;
        // The loop does not stop, so with several mappings for this form the last one wins; with
        // none, value stays null.
        for (PbdDimEntry mapping : dimEntry.getDim().getDimEntryList()) {
            if (Objects.equals(mapping.getFormId(), formId)) {
                List<Object> values = values(row, mapping.getMappingField());
                // Only the first value of the path counts, e.g. the first entry row's value.
                value = values.isEmpty() ? null : values.get(0);
            }
        }
        // Only a time dimension whose value is a Date becomes a period; any other value is
        // returned as loaded.
        if (value instanceof Date && PbdDimTypeEnum.TIMEDIM.getVal().equals(type)) {
            Date date = (Date) value;
            String year = new SimpleDateFormat("yyyy").format(date);
            switch (StringUtils.defaultString(dimEntry.getTimeDim())) {
                case "year":
                    return year;
                case "quarter":
                    // Integer division maps months 1-3 to 1, 4-6 to 2 and so on; month 5 gives (5
                    // + 2) / 3 = 2, so "-Q2".
                    return year + "-Q" + (Integer.parseInt(new SimpleDateFormat("M").format(date)) + 2) / 3;
                case "month":
                    return new SimpleDateFormat("yyyy-MM").format(date);
                // Any other timeDim, or a null one read as "", groups by day.
                default:
                    return new SimpleDateFormat("yyyy-MM-dd").format(date);
            }
        }
        return value;
    }

    /**
     * Compares the first value of the left path with the first value of the right path on the same
     * row, as text with a missing or null value read as ""; an unknown operator keeps the row.
     * With an empty right side, contains, starts_with and ends_with are true and equals holds only
     * for an empty left side.
     */
    private static boolean passes(DynamicObject row, PbdPostFilter postFilter) {
        List<Object> lefts = values(row, postFilter.getLeftField());
        List<Object> rights = values(row, postFilter.getRightField());
        String left = lefts.isEmpty() || lefts.get(0) == null ? "" : lefts.get(0).toString();
        String right = rights.isEmpty() || rights.get(0) == null ? "" : rights.get(0).toString();
        switch (postFilter.getOperator()) {
            case "equals":
                return left.equals(right);
            case "not_equals":
                return !left.equals(right);
            case "contains":
                return left.contains(right);
            case "not_contains":
                return !left.contains(right);
            case "starts_with":
                return left.startsWith(right);
            case "ends_with":
                return left.endsWith(right);
            default:
                return true;
        }
    }

    /**
     * Sorts once per order-by entry, from last to first; List.sort is stable, so the first entry
     * ends up the main key and later entries break its ties.
     */
    private static void sort(List<DynamicObject> rows, String orderBys) {
        if (StringUtils.isBlank(orderBys)) {
            return;
        }
        List<FieldSort> sorts = JSON.parseArray(orderBys, FieldSort.class);
        for (int i = sorts.size() - 1; i >= 0; i--) {
            FieldSort sort = sorts.get(i);
            // Keys that are missing or not Comparable count as null and come first ascending, last
            // descending, since reversed() flips nullsFirst.
            Comparator<DynamicObject> comparator = Comparator.comparing(row -> sortKey(row, sort.getFieldName()),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            rows.sort(sort.getSortType() == SortType.DESC ? comparator.reversed() : comparator);
        }
    }

    @SuppressWarnings("unchecked")
    private static Comparable<Object> sortKey(DynamicObject row, String field) {
        List<Object> values = values(row, field);
        Object value = values.isEmpty() ? null : values.get(0);
        return value instanceof Comparable ? (Comparable<Object>) value : null;
    }

    /** The values of a field path on a row: through references, and over entry rows. */
    private static List<Object> values(Object current, String path) {
        List<Object> values = new ArrayList<>();
        // Entry rows are walked one by one with the same path, and their values are concatenated.
        if (current instanceof DynamicObjectCollection) {
            ((Collection<?>) current).forEach(row -> values.addAll(values(row, path)));
        } else if (path == null || path.isEmpty()) {
            // At the end of the path a DynamicObject yields its primary key, so a path ending on a
            // base data field gives ids; any other value, null included, is added as is.
            values.add(current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current);
        } else if (current instanceof DynamicObject) {
            // The first segment is read and the rest followed, e.g. "entry.qty" reads the entry
            // collection, then each row's qty.
            int dot = path.indexOf('.');
            Object next = ((DynamicObject) current).get(dot < 0 ? path : path.substring(0, dot));
            values.addAll(values(next, dot < 0 ? "" : path.substring(dot + 1)));
        }
        // A plain value with path still left, such as a null reference in the middle of a path,
        // adds nothing.
        return values;
    }
}
