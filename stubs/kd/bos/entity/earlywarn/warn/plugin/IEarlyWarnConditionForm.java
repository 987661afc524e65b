/* Stand-in for the host platform's early-warning condition form, which the host asks for its parameters and check. */
package kd.bos.entity.earlywarn.warn.plugin;

import java.util.Map;

import kd.bos.entity.earlywarn.warn.EarlyWarnConditionCheckResult;

public interface IEarlyWarnConditionForm {

    Map<String, Object> getCustomParams();

    EarlyWarnConditionCheckResult checkCustomParams();
}
