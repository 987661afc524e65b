package kd.scm.pbd.business.monitor.service.impl;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pbd.business.indicator.model.PbdCheckInput;
import kd.scm.pbd.business.monitor.model.PbdCheckItem;

/**
 * Threshold check: a condition is a filter condition on the business object, and holds when the
 * target record passes it (a condition without rows holds).
 */
public class PbdThresholdCheckServiceImpl extends PbdAbstractCheckServiceImpl {

    @Override
    protected boolean holds(PbdCheckItem checkItem, String condition, PbdCheckInput checkInput) {
        String formId = checkInput.getTargetFormId();
        FilterCondition filterCondition = SerializationUtils.fromJsonString(condition, FilterCondition.class);
        QFilter filter = new FilterBuilder(EntityMetadataCache.getDataEntityType(formId), filterCondition).getQFilter();
        return QueryServiceHelper.exists(formId, new QFilter[] {new QFilter("id", "=", checkInput.getTargetObj().get("id")), filter});
    }
}
