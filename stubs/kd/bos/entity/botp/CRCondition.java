/* Stand-in for the host platform's condition of a conversion rule: a formula shown by its description, or a filter condition. */
package kd.bos.entity.botp;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterCondition;

public class CRCondition extends CRFormula {

    private FilterCondition filterCondition;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    /** The description, else the translation, else the expression. */
    public String getExprDesc() {
        if (StringUtils.isNotBlank(getDescription().getLocaleValue())) {
            return getDescription().getLocaleValue();
        }
        return StringUtils.isNotBlank(getExprTran()) ? getExprTran() : getExpression();
    }
}
