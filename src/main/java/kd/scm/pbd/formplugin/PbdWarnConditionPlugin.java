/*
 * Supplies an early-warning condition form with no custom parameters whose check always passes,
 * returning an empty map and a result with code 200 and an empty message.
 */
package kd.scm.pbd.formplugin;

import java.util.Collections;
import java.util.Map;

import kd.bos.entity.earlywarn.warn.EarlyWarnConditionCheckResult;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnConditionForm;
import kd.bos.form.plugin.AbstractFormPlugin;

public class PbdWarnConditionPlugin extends AbstractFormPlugin implements IEarlyWarnConditionForm {

    @Override
    public Map<String, Object> getCustomParams() {
        // 自定义参数集合
        return Collections.emptyMap();
    }

    @Override
    public EarlyWarnConditionCheckResult checkCustomParams() {
        // 业务校验
        return new EarlyWarnConditionCheckResult(200, "");
    }
}
