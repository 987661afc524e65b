/*
 * A scheduled task that runs a monitor scheme on every record its filter selects. It reads the
 * scheme and its business object, turns the scheme's saved filter JSON into a query filter, and
 * loads the matching records. It then hands them to PbdMonitorService with force set, so every
 * target is checked again rather than reusing a stored result.
 */
package kd.scm.pbd.business.monitor.service;

import java.util.Arrays;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pbd.business.PbdBusinessFactory;
import kd.scm.pbd.business.monitor.model.PbdMonitorCtrlParam;

/**
 * 风险监控方案的调度任务：按参数 monitornumber 找到监控方案，对其业务对象中满足方案过滤条件的单据重新执行监控。
 */
public class PbdMonitorExeTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // Loads the scheme whose number equals the "monitornumber" task parameter.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle("pbd_monitorscheme", "id,bizobject,filtergridtext_tag",
                new QFilter[]{new QFilter("number", "=", params.get("monitornumber"))});
        // With no scheme, or a scheme with no business object, the task ends without monitoring
        // anything.
        if (scheme == null || scheme.getDynamicObject("bizobject") == null) {
            return;
        }
        String bizObjectNumber = scheme.getDynamicObject("bizobject").getString("number");
        String condition = scheme.getString("filtergridtext_tag");
        // A blank condition gives no filter, and the load below then takes every record of the
        // business object.
        QFilter filter = StringUtils.isBlank(condition) ? null : new FilterBuilder(EntityMetadataCache.getDataEntityType(bizObjectNumber),
                SerializationUtils.fromJsonString(condition, FilterCondition.class)).getQFilter();
        PbdMonitorCtrlParam param = new PbdMonitorCtrlParam();
        // Force makes monitorCtrl skip the stored-result lookup and create a new result for each
        // target and scheme.
        param.setForce(true);
        param.setBizObjectNumber(bizObjectNumber);
        // Selects only "id" for each target. The operation is left unset, so control rows are
        // matched against a null operation.
        param.setTargets(Arrays.asList(BusinessDataServiceHelper.load(bizObjectNumber, "id", filter == null ? new QFilter[0] : new QFilter[]{filter})));
        PbdBusinessFactory.serviceOf(PbdMonitorService.class).monitorCtrl(param);
    }
}
