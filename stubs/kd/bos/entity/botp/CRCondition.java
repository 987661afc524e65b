/* Stand-in for the host platform's condition of a conversion rule: a formula shown by its description. */
package kd.bos.entity.botp;

import kd.bos.dataentity.utils.StringUtils;

public class CRCondition extends CRFormula {

    /** The description, else the translation, else the expression. */
    public String getExprDesc() {
        if (StringUtils.isNotBlank(getDescription().getLocaleValue())) {
            return getDescription().getLocaleValue();
        }
        return StringUtils.isNotBlank(getExprTran()) ? getExprTran() : getExpression();
    }
}
