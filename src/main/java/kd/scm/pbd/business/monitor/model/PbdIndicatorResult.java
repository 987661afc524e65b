/*
 * A plain value holder for one indicator's computed value. It is filled and read only through its
 * accessors.
 */
package kd.scm.pbd.business.monitor.model;

import java.math.BigDecimal;

/**
 * An indicator's value in a monitor result: the indicator's number and name, the value and its suffix.
 */
public class PbdIndicatorResult {

    private String indicatorNumber;
    private String indicatorName;
    /**
     * Null until set. The suffix is kept separate so this stays numeric for comparison and charts.
     */
    private BigDecimal result;
    private String resultSuffix;

    public String getIndicatorNumber() {
        return indicatorNumber;
    }

    public void setIndicatorNumber(String indicatorNumber) {
        this.indicatorNumber = indicatorNumber;
    }

    public String getIndicatorName() {
        return indicatorName;
    }

    public void setIndicatorName(String indicatorName) {
        this.indicatorName = indicatorName;
    }

    public BigDecimal getResult() {
        return result;
    }

    public void setResult(BigDecimal result) {
        this.result = result;
    }

    public String getResultSuffix() {
        return resultSuffix;
    }

    public void setResultSuffix(String resultSuffix) {
        this.resultSuffix = resultSuffix;
    }
}
