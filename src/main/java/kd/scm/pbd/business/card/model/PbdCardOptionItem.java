package kd.scm.pbd.business.card.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One key of a card template's option (a row of its option tree): its key, value type, whether it
 * is an array, its default value, its optional type and config, its children; and, on a card
 * component, the value bound to it (text, a list of row maps for an array, a map of the children
 * for a group) with its description.
 */
public class PbdCardOptionItem {

    private String optionItemKey;
    private String optionItemType;
    private boolean array;
    private String defaultValue;
    private String optionalType;
    private PbdOptionalConfig optionalConfig;
    private List<PbdCardOptionItem> subOptionItemList = new ArrayList<>();
    private Object bindValue;
    private String bindValueDesc;

    public String getOptionItemKey() {
        return optionItemKey;
    }

    public void setOptionItemKey(String optionItemKey) {
        this.optionItemKey = optionItemKey;
    }

    public String getOptionItemType() {
        return optionItemType;
    }

    public void setOptionItemType(String optionItemType) {
        this.optionItemType = optionItemType;
    }

    public boolean isArray() {
        return array;
    }

    public void setArray(boolean array) {
        this.array = array;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getOptionalType() {
        return optionalType;
    }

    public void setOptionalType(String optionalType) {
        this.optionalType = optionalType;
    }

    public PbdOptionalConfig getOptionalConfig() {
        return optionalConfig;
    }

    public void setOptionalConfig(PbdOptionalConfig optionalConfig) {
        this.optionalConfig = optionalConfig;
    }

    public List<PbdCardOptionItem> getSubOptionItemList() {
        return subOptionItemList;
    }

    public void setSubOptionItemList(List<PbdCardOptionItem> subOptionItemList) {
        this.subOptionItemList = subOptionItemList;
    }

    public Object getBindValue() {
        return bindValue;
    }

    public void setBindValue(Object bindValue) {
        this.bindValue = bindValue;
    }

    public String getBindValueDesc() {
        return bindValueDesc;
    }

    public void setBindValueDesc(String bindValueDesc) {
        this.bindValueDesc = bindValueDesc;
    }
}
