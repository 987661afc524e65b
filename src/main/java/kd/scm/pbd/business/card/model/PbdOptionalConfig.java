package kd.scm.pbd.business.card.model;

import java.util.List;

/**
 * The config of an option item: the field key (alias) and caption it gets on the card option
 * form, whether it must be filled; for a data-bind item the bind form (number and id) and whether
 * it takes several values; for a combo item its choices.
 */
public class PbdOptionalConfig {

    private String optionItemKeyAlias;
    private String optionItemName;
    private boolean mustInput;
    private boolean multiSelect;
    private String formId;
    private String formPk;
    private List<PbdSimpleOptionalItem> simpleOptionalItemList;

    public String getOptionItemKeyAlias() {
        return optionItemKeyAlias;
    }

    public void setOptionItemKeyAlias(String optionItemKeyAlias) {
        this.optionItemKeyAlias = optionItemKeyAlias;
    }

    public String getOptionItemName() {
        return optionItemName;
    }

    public void setOptionItemName(String optionItemName) {
        this.optionItemName = optionItemName;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getFormPk() {
        return formPk;
    }

    public void setFormPk(String formPk) {
        this.formPk = formPk;
    }

    public List<PbdSimpleOptionalItem> getSimpleOptionalItemList() {
        return simpleOptionalItemList;
    }

    public void setSimpleOptionalItemList(List<PbdSimpleOptionalItem> simpleOptionalItemList) {
        this.simpleOptionalItemList = simpleOptionalItemList;
    }
}
