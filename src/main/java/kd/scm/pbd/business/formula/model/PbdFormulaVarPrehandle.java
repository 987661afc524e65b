/*
 * Groups a formula's prehandle items; the default calculator reads only this list, never desc.
 */
package kd.scm.pbd.business.formula.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 公式变量预处理：每个变量一项，desc 为各项的摘要。
 */
public class PbdFormulaVarPrehandle {

    private String desc;
    /**
     * Starts as an empty list, so callers can add items without a null check.
     */
    private List<PbdFormulaVarPrehandleItem> varPrehandleItems = new ArrayList<>();

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public List<PbdFormulaVarPrehandleItem> getVarPrehandleItems() {
        return varPrehandleItems;
    }

    public void setVarPrehandleItems(List<PbdFormulaVarPrehandleItem> varPrehandleItems) {
        this.varPrehandleItems = varPrehandleItems;
    }
}
