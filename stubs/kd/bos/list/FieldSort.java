/* Stand-in for the host platform's sort of a list by one field. */
package kd.bos.list;

import kd.bos.entity.filter.SortType;

public class FieldSort {

    private String fieldName;
    private SortType sortType;

    public FieldSort() {
    }

    public FieldSort(String fieldName, SortType sortType) {
        this.fieldName = fieldName;
        this.sortType = sortType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public SortType getSortType() {
        return sortType;
    }

    public void setSortType(SortType sortType) {
        this.sortType = sortType;
    }
}
