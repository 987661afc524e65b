/*
 * Stand-in for the host platform's filter grid: the entity and columns it offers (recorded on its
 * view) and its state, the condition a person entered (the runner's "filterGrid" action).
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.mvc.form.FilterGridState;
import kd.bos.mvc.form.FormView;

public class FilterGrid extends Control {

    private final FilterGridState state = new FilterGridState();

    public void setEntityNumber(String entityNumber) {
        ((FormView) getView()).record("filterEntity", "key", getKey(), "entityNumber", entityNumber);
    }

    public void setFilterColumns(List<Map<String, Object>> columns) {
        List<Object> fieldNames = new ArrayList<>();
        columns.forEach(column -> fieldNames.add(column.get("fieldName")));
        ((FormView) getView()).record("filterColumns", "key", getKey(), "fieldNames", fieldNames);
    }

    public void SetValue(FilterCondition condition) {
        state.setFilterCondition(condition);
    }

    public FilterGridState getFilterGridState() {
        return state;
    }
}
