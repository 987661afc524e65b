/*
 * Ties one variable to a formula that computes it; the default calculator stores that result under
 * the variable's name.
 */
package kd.scm.pbd.business.formula.model;

import kd.bos.entity.botp.CRFormula;

/**
 * 一个变量的预处理：变量、处理表达式及其描述。
 */
public class PbdFormulaVarPrehandleItem {

    private String variable;
    private String desc;
    /**
     * When this is null or has a blank expression, the item is skipped and the variable keeps
     * whatever field value was read for it.
     */
    private CRFormula handleFormula;

    public String getVariable() {
        return variable;
    }

    public void setVariable(String variable) {
        this.variable = variable;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public CRFormula getHandleFormula() {
        return handleFormula;
    }

    public void setHandleFormula(CRFormula handleFormula) {
        this.handleFormula = handleFormula;
    }
}
