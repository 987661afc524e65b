package kd.scm.pbd.business.indicator.model;

/**
 * One mapping of a dimension: the form it maps to, the field of that form holding the dimension value and its related fields.
 */
public class PbdDimEntry {

    private String formId;
    private String mappingField;
    private String relatedFields;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getMappingField() {
        return mappingField;
    }

    public void setMappingField(String mappingField) {
        this.mappingField = mappingField;
    }

    public String getRelatedFields() {
        return relatedFields;
    }

    public void setRelatedFields(String relatedFields) {
        this.relatedFields = relatedFields;
    }
}
