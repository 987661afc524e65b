package kd.scm.pbd.business.indicator.model;

/**
 * One filter value of a dimension: rows of the mapped form that meet the filter condition get the value.
 */
public class PbdDimFilter {

    private String formId;
    private String value;
    private String name;
    private String filterConditionJson;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFilterConditionJson() {
        return filterConditionJson;
    }

    public void setFilterConditionJson(String filterConditionJson) {
        this.filterConditionJson = filterConditionJson;
    }
}
