/*
 * monitorCtrl loops over targets and, within each target, over the schemes of the business object.
 * It either reuses a stored control result or calls monitor(). monitor() builds a new result
 * record and runs each scheme check item through the check service chosen by its type, writing one
 * entry per item and averaging the scored items. It saves the record before testing the control
 * rows, because meets() queries the stored record by id. It then updates the record with the
 * control result. That order matters: testing before the save would query a row that does not
 * exist yet.
 */
package kd.scm.pbd.business.monitor.service.impl;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pbd.business.PbdBusinessFactory;
import kd.scm.pbd.business.indicator.builder.PbdIndicatorModelBuilder;
import kd.scm.pbd.business.indicator.model.PbdCheckInput;
import kd.scm.pbd.business.monitor.PbdMonitorSchemeHelper;
import kd.scm.pbd.business.monitor.builder.PbdMonitorModelBuilder;
import kd.scm.pbd.business.monitor.model.PbdCheckItem;
import kd.scm.pbd.business.monitor.model.PbdCheckItemResult;
import kd.scm.pbd.business.monitor.model.PbdMonitorCtrlParam;
import kd.scm.pbd.business.monitor.model.PbdMonitorCtrlResult;
import kd.scm.pbd.business.monitor.service.PbdCheckService;
import kd.scm.pbd.business.monitor.service.PbdMonitorService;
import kd.scm.pbd.business.monitor.util.PbdMonitorUtil;

/**
 * Runs each monitor scheme (pbd_monitorscheme) of the business object on each target: every check
 * item of the scheme is checked, one result row per check item for the target's value of the
 * scheme's dimension; the result's score is the check items' mean score and its risk level that
 * score's level in the scheme's risk level score scheme. The stored result (pbd_monitor_result)
 * controls the operation when a control row of the scheme for that operation has no condition or
 * a condition the result meets; its message is the control message. Without force, a target that
 * has a result of the scheme keeps it.
 */
public class PbdMonitorServiceImpl implements PbdMonitorService {

    private static final String MONITOR_RESULT = "pbd_monitor_result";

    @Override
    public List<PbdMonitorCtrlResult> monitorCtrl(PbdMonitorCtrlParam param) {
        List<PbdMonitorCtrlResult> ctrlResults = new ArrayList<>();
        // Schemes are loaded once per call and reused for every target.
        DynamicObject[] schemes = BusinessDataServiceHelper.load("pbd_monitorscheme", "id",
                new QFilter[] {new QFilter("bizobject.number", "=", param.getBizObjectNumber())});
        // Results are target-major, one per target and scheme, so 2 targets and 3 schemes give 6
        // results in that order.
        for (DynamicObject target : param.getTargets()) {
            for (DynamicObject scheme : schemes) {
                // With force no lookup is made. Otherwise the lookup finds a stored result for
                // this target and scheme.
                DynamicObject stored = param.isForce() ? null : QueryServiceHelper.queryOne(MONITOR_RESULT, "ctrlresult_tag",
                        new QFilter[] {new QFilter("targetid", "=", target.getPkValue()), new QFilter("monitorscheme.id", "=", scheme.getPkValue())});
                // A stored result with a blank control tag is monitored again, which creates a new
                // result record.
                if (stored != null && StringUtils.isNotBlank(stored.getString("ctrlresult_tag"))) {
                    // The reused control result is returned as it was saved, including the
                    // operation of the earlier call, which may differ from param's.
                    ctrlResults.add(SerializationUtils.fromJsonString(stored.getString("ctrlresult_tag"), PbdMonitorCtrlResult.class));
                } else {
                    ctrlResults.add(monitor(scheme, target, param));
                }
            }
        }
        return ctrlResults;
    }

    private PbdMonitorCtrlResult monitor(DynamicObject scheme, DynamicObject target, PbdMonitorCtrlParam param) {
        // A new record is created on every run; earlier results of the target are not removed
        // here.
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject(MONITOR_RESULT);
        result.set("monitorscheme", scheme);
        result.set("targetid", target.getPkValue());
        result.set("createtime", new Date());
        DynamicObject dimDyn = scheme.getDynamicObject("dim");
        String mappingField = dimDyn == null ? null
                : PbdMonitorUtil.getMappingField(PbdIndicatorModelBuilder.getDimByID(dimDyn.getLong("id")), param.getBizObjectNumber());
        // With no dimension or no mapping field, the target's own primary key serves as the
        // dimension value.
        Object dimValue = mappingField == null ? target.getPkValue() : target.get(mappingField);
        PbdCheckInput checkInput = new PbdCheckInput();
        checkInput.setTargetObj(target);
        checkInput.setTargetFormId(param.getBizObjectNumber());
        BigDecimal total = BigDecimal.ZERO;
        // Counts only items with a score, so the mean below ignores unscored items.
        int scored = 0;
        for (DynamicObject row : scheme.getDynamicObjectCollection("entryentity")) {
            DynamicObject checkItemDyn = row.getDynamicObject("checkitem");
            PbdCheckItem checkItem = checkItemDyn == null ? null : PbdMonitorModelBuilder.getCheckItemById(checkItemDyn.getLong("id"));
            PbdCheckService checkService = checkItem == null ? null : PbdBusinessFactory.serviceOf(PbdCheckService.class, checkItem.getType());
            // Rows with no check item, an unknown check item, or no service for its type are
            // skipped and get no entry.
            if (checkService == null) {
                continue;
            }
            PbdCheckItemResult itemResult = checkService.check(checkItem, checkInput);
            DynamicObject entry = result.getDynamicObjectCollection("entryentity").addNew();
            entry.set("checkitem", checkItemDyn);
            // A referenced object contributes its primary key; any other value is converted to
            // text, so null becomes "null".
            entry.set("dimvalueid", String.valueOf(dimValue instanceof DynamicObject ? ((DynamicObject) dimValue).getPkValue() : dimValue));
            entry.set("dimvalue", dimValue instanceof DynamicObject ? ((DynamicObject) dimValue).getString("name") : String.valueOf(dimValue));
            entry.set("itemscore", itemResult.getScore());
            // The check result is loaded as a bd_evagrade record when the item came to one.
            entry.set("checkresult", itemResult.getCheckResultId() == null ? null
                    : BusinessDataServiceHelper.loadSingle(itemResult.getCheckResultId(), "bd_evagrade"));
            // Rule-combination items have a null score and are left out of the mean. Scores 80 and
            // 90 plus one such item give total 170 and scored 2.
            if (itemResult.getScore() != null) {
                total = total.add(itemResult.getScore());
                scored++;
            }
        }
        // Continuing that example, 170 / 2 = 85. DECIMAL64 limits the quotient to 16 digits, so
        // 100 / 3 gives 33.33333333333333 instead of throwing on a non-terminating result. With
        // nothing scored the score is null.
        BigDecimal score = scored == 0 ? null : total.divide(new BigDecimal(scored), MathContext.DECIMAL64);
        DynamicObject riskLevelScore = scheme.getDynamicObject("risklevelscore");
        result.set("score", score);
        // The level is looked up from the mean score, which may be null when no item scored.
        result.set("risklevel", riskLevelScore == null ? null : PbdMonitorSchemeHelper.getDynamicObjectResult(riskLevelScore.getLong("id"), score));
        // Saved first so the record has an id and exists for meets() to query.
        SaveServiceHelper.save(new DynamicObject[] {result});
        PbdMonitorCtrlResult ctrlResult = new PbdMonitorCtrlResult();
        // The id is read only after the save has assigned it.
        ctrlResult.setResultId(result.getLong("id"));
        ctrlResult.setOperation(param.getOperation());
        // The first control row whose operation equals param's and whose condition is met wins.
        // Objects.equals makes a null operation match only a null row operation.
        for (DynamicObject ctrlRow : scheme.getDynamicObjectCollection("ctrlentry")) {
            if (Objects.equals(ctrlRow.getString("operation"), param.getOperation()) && meets(result, ctrlRow.getString("condition_tag"))) {
                ctrlResult.setCtrl(true);
                ctrlResult.setContent(ctrlRow.getString("msg"));
                break;
            }
        }
        // Null when no control row applied.
        result.set("ctrlresult", ctrlResult.getContent());
        // Saved as JSON so a later call without force returns it unchanged.
        result.set("ctrlresult_tag", SerializationUtils.toJsonString(ctrlResult));
        // A second write, adding the control result to the record saved above.
        SaveServiceHelper.update(result);
        return ctrlResult;
    }

    /** Whether the stored result meets the control condition (a filter condition on pbd_monitor_result); no condition is met. */
    private static boolean meets(DynamicObject result, String condition) {
        // The condition JSON becomes a query filter on the monitor result entity.
        QFilter filter = StringUtils.isBlank(condition) ? null : new FilterBuilder(EntityMetadataCache.getDataEntityType(MONITOR_RESULT),
                SerializationUtils.fromJsonString(condition, FilterCondition.class)).getQFilter();
        // Tests the stored row by its id together with the filter, so field values set on the
        // object but not saved would not count.
        return filter == null || QueryServiceHelper.exists(MONITOR_RESULT, new QFilter[] {new QFilter("id", "=", result.getPkValue()), filter});
    }
}
