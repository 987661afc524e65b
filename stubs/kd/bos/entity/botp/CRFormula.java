/*
 * Stand-in for the host platform's formula of a conversion rule: its expression, its description
 * and its translation (the expression with field captions), each description in several languages,
 * and the short description its editor gives.
 */
package kd.bos.entity.botp;

import kd.bos.dataentity.entity.LocaleString;

public class CRFormula {

    private String expression;
    private LocaleString description = new LocaleString();
    private LocaleString localeExprTran = new LocaleString();
    private String exprDesc;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    public LocaleString getLocaleExprTran() {
        return localeExprTran;
    }

    public void setLocaleExprTran(LocaleString localeExprTran) {
        this.localeExprTran = localeExprTran;
    }

    /** The translation in the request's language. */
    public String getExprTran() {
        return localeExprTran.getLocaleValue();
    }

    public void setExprTran(String exprTran) {
        localeExprTran.setLocaleValue(exprTran);
    }
}
