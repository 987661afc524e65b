/* Part of the stand-in host: the state of a filter grid, the condition it holds (empty at first). */
package kd.bos.mvc.form;

import kd.bos.entity.filter.FilterCondition;

public class FilterGridState {

    private FilterCondition filterCondition = new FilterCondition();

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }
}
