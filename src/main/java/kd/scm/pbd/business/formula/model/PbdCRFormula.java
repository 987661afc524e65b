/*
 * Adds variable prehandling to the platform CRFormula; the calculator reads the expression from
 * the base class and, when this field is non-null, its prehandle items.
 */
package kd.scm.pbd.business.formula.model;

import kd.bos.entity.botp.CRFormula;

/**
 * 公式：表达式、描述、翻译，以及变量预处理（计算前先按各变量的处理表达式算出变量值）。
 */
public class PbdCRFormula extends CRFormula {

    private PbdFormulaVarPrehandle formulaVarPrehandle;

    public PbdFormulaVarPrehandle getFormulaVarPrehandle() {
        return formulaVarPrehandle;
    }

    public void setFormulaVarPrehandle(PbdFormulaVarPrehandle formulaVarPrehandle) {
        this.formulaVarPrehandle = formulaVarPrehandle;
    }
}
