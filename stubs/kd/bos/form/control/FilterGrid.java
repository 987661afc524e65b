/*
 * Stand-in for the host platform's filter grid: the entity and columns it offers (recorded on its
 * view, and kept with their field keys) and its state, the condition a person entered (the
 * runner's "filterGrid" action) or that a plug-in set (recorded).
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.mvc.form.FormView;

public class FilterGrid extends Control {

    /** The grid's state, as the platform names it. */
    public static class FilterGridState extends kd.bos.mvc.form.FilterGridState {
    }

    private final FilterGridState state = new FilterGridState();
    private final List<Map<String, Object>> fieldColumns = new ArrayList<>();
    private final List<String> filterFieldKeys = new ArrayList<>();

    public void setEntityNumber(String entityNumber) {
        ((FormView) getView()).record("filterEntity", "key", getKey(), "entityNumber", entityNumber);
    }

    public void setFilterColumns(List<Map<String, Object>> columns) {
        List<Object> fieldNames = new ArrayList<>();
        columns.forEach(column -> fieldNames.add(column.get("fieldName")));
        fieldColumns.addAll(columns);
        fieldNames.forEach(name -> filterFieldKeys.add(String.valueOf(name)));
        ((FormView) getView()).record("filterColumns", "key", getKey(), "fieldNames", fieldNames);
    }

    public void setFilterFieldKeys(List<String> fieldKeys) {
        filterFieldKeys.clear();
        filterFieldKeys.addAll(fieldKeys);
        ((FormView) getView()).record("filterFieldKeys", "key", getKey(), "fieldKeys", fieldKeys);
    }

    public void bindData(Object data) {
        ((FormView) getView()).record("updateView", "key", getKey());
    }

    public void SetValue(FilterCondition condition) {
        state.setFilterCondition(condition);
        ((FormView) getView()).record("filterCondition", "key", getKey(), "condition", condition);
    }

    public FilterGridState getFilterGridState() {
        return state;
    }

    public List<Map<String, Object>> getFieldColumns() {
        return fieldColumns;
    }

    public List<String> getFilterFieldKeys() {
        return filterFieldKeys;
    }
}
