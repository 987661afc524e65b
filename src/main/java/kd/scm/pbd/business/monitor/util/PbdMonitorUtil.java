package kd.scm.pbd.business.monitor.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.formula.FormulaEngine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pbd.business.card.model.PbdCardDetailIndicatorInfo;
import kd.scm.pbd.business.indicator.builder.PbdIndicatorModelBuilder;
import kd.scm.pbd.business.indicator.model.PbdDim;
import kd.scm.pbd.business.indicator.model.PbdDimEntry;
import kd.scm.pbd.business.monitor.model.PbdCheckItem;
import kd.scm.pbd.business.monitor.model.PbdCheckItemDisplayInfo;
import kd.scm.pbd.business.monitor.model.PbdCheckItemIndicator;
import kd.scm.pbd.business.monitor.model.PbdCheckItemTypeEnum;
import kd.scm.pbd.business.monitor.model.PbdCheckResultDetailDisplayInfo;
import kd.scm.pbd.business.monitor.model.PbdCheckRule;
import kd.scm.pbd.business.monitor.model.PbdMonitorCtrlResult;

/**
 * Monitor helpers: the fields of a business object that a check item needs, the field of a form
 * that holds a dimension's value, the monitor result's detail, the main indicators of a check
 * item's result, and the stored control results of records.
 */
public class PbdMonitorUtil {

    /**
     * The fields of the form that the check item reads: the id, the field holding the check
     * item's dimension value, and the fields its conditions on that form name (filter rows of a
     * threshold check, formula variables other than its indicators of an indicator check).
     */
    public static Set<String> getSelectFieldsByCheckItem(String formId, PbdCheckItem checkItem) {
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        String mappingField = getMappingField(PbdIndicatorModelBuilder.getDimByID(checkItem.getDimId()), formId);
        if (mappingField != null) {
            fields.add(mappingField);
        }
        List<PbdCheckRule> rules = new ArrayList<>(checkItem.getCheckRules());
        for (PbdCheckItemIndicator indicator : checkItem.getIndicators()) {
            rules.addAll(indicator.getScoreStandards());
        }
        for (PbdCheckRule rule : rules) {
            if (StringUtils.isBlank(rule.getFilterCondition()) || (rule.getBizObject() != null && !rule.getBizObject().equals(formId))) {
                continue;
            }
            if (PbdCheckItemTypeEnum.THRESHOLD_CHECK.getVal().equals(checkItem.getType())) {
                for (SimpleFilterRow row : SerializationUtils.fromJsonString(rule.getFilterCondition(), FilterCondition.class).getFilterRow()) {
                    fields.add(row.getFieldName());
                }
            } else {
                String expression = SerializationUtils.fromJsonString(rule.getFilterCondition(), CRFormula.class).getExpression();
                for (String variable : FormulaEngine.extractVariables(expression)) {
                    if (checkItem.getIndicators().stream().noneMatch(indicator -> variable.equals(indicator.getIndicatorNumber()))) {
                        fields.add(variable);
                    }
                }
            }
        }
        return fields;
    }

    /** The field of the form that holds the dimension's value; null without a dimension or a mapping to the form. */
    public static String getMappingField(PbdDim dim, String formId) {
        for (PbdDimEntry dimEntry : dim == null ? new ArrayList<PbdDimEntry>() : dim.getDimEntryList()) {
            if (formId.equals(dimEntry.getFormId())) {
                return dimEntry.getMappingField();
            }
        }
        return null;
    }

    /** Opens the detail of the control result's monitor result (pbd_monitor_res_display) beside the form. */
    public static void showSlideMonitorResult(PbdMonitorCtrlResult ctrlResult, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pbd_monitor_res_display");
        parameter.setCustomParam("monitorResultId", ctrlResult.getResultId());
        parameter.getOpenStyle().setShowType(ShowType.Drawer);
        view.showForm(parameter);
    }

    /** The main indicators of the check item's details by indicator id: name and level; null without a check item. */
    public static Map<Long, PbdCardDetailIndicatorInfo> buildIndicatorMap(PbdCheckItemDisplayInfo checkItemDisplayInfo) {
        if (checkItemDisplayInfo == null) {
            return null;
        }
        Map<Long, PbdCardDetailIndicatorInfo> indicatorMap = new HashMap<>();
        for (PbdCheckResultDetailDisplayInfo detail : checkItemDisplayInfo.getCheckResultDetailDisplayInfoList()) {
            indicatorMap.put(detail.getIndicatorId(),
                    new PbdCardDetailIndicatorInfo(detail.getIndicatorName(), detail.getIndicatorLevelName(), detail.getIndicatorLevelColor()));
        }
        return indicatorMap;
    }

    /** The control results of the newest monitor results of the target records, by target id as text. */
    public static Map<Object, PbdMonitorCtrlResult> getCtrlResultByTargetIds(List<String> targetIds) {
        Map<Object, PbdMonitorCtrlResult> ctrlResults = new HashMap<>();
        List<Long> ids = targetIds.stream().map(Long::valueOf).collect(Collectors.toList());
        for (DynamicObject result : QueryServiceHelper.query("pbd_monitor_result", "targetid,ctrlresult_tag",
                new QFilter[] {new QFilter("targetid", "in", ids)}, "createtime")) {
            if (StringUtils.isNotBlank(result.getString("ctrlresult_tag"))) {
                ctrlResults.put(result.getString("targetid"), SerializationUtils.fromJsonString(result.getString("ctrlresult_tag"), PbdMonitorCtrlResult.class));
            }
        }
        return ctrlResults;
    }
}
