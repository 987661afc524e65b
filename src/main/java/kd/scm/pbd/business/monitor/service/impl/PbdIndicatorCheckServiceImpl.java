/*
 * PbdAbstractCheckServiceImpl calls holds() once for each condition it tests. holds() binds every
 * variable of the formula: a check item indicator with that number is computed through
 * getIndicatorValue, and any other variable is read from the target record. getIndicatorValue
 * loads the indicator, picks the indicator service by type, computes all of its rows and returns
 * the row matching the target's dimension value. Nothing is cached, so each condition evaluation
 * recomputes every indicator it names.
 */
package kd.scm.pbd.business.monitor.service.impl;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.formula.FormulaEngine;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pbd.business.PbdBusinessFactory;
import kd.scm.pbd.business.indicator.builder.PbdIndicatorModelBuilder;
import kd.scm.pbd.business.indicator.model.PbdCheckInput;
import kd.scm.pbd.business.indicator.model.PbdDim;
import kd.scm.pbd.business.indicator.model.PbdIndicator;
import kd.scm.pbd.business.indicator.service.PbdIndicatorService;
import kd.scm.pbd.business.monitor.model.PbdCheckItem;
import kd.scm.pbd.business.monitor.model.PbdCheckItemIndicator;
import kd.scm.pbd.business.monitor.util.PbdMonitorUtil;

/**
 * Indicator check: a condition is a formula over the check item's indicators (by number) and the
 * target's fields, and holds when it comes out true. An indicator's value is its formula's result
 * for the target's value of the check item's dimension (0 when it has no formula or no such row).
 */
public class PbdIndicatorCheckServiceImpl extends PbdAbstractCheckServiceImpl {

    @Override
    protected boolean holds(PbdCheckItem checkItem, String condition, PbdCheckInput checkInput) {
        // Only the expression of the parsed formula JSON is used.
        String expression = SerializationUtils.fromJsonString(condition, CRFormula.class).getExpression();
        Map<String, Object> variables = new HashMap<>();
        // Each variable the expression names is bound once.
        for (String variable : FormulaEngine.extractVariables(expression)) {
            // The first check item indicator with a matching number wins; later duplicates are
            // ignored.
            PbdCheckItemIndicator indicator = checkItem.getIndicators().stream()
                    .filter(item -> variable.equals(item.getIndicatorNumber())).findFirst().orElse(null);
            // A variable that names no indicator is taken as a field of the target record with the
            // same name.
            variables.put(variable, indicator == null ? checkInput.getTargetObj().get(variable) : getIndicatorValue(checkItem, indicator, checkInput));
        }
        // Only a Boolean true result holds. A numeric or null result counts as not holding.
        return Boolean.TRUE.equals(FormulaEngine.calculate(expression, variables));
    }

    /**
     * Computes one indicator's value for the target's value of the check item's dimension.
     */
    private Object getIndicatorValue(PbdCheckItem checkItem, PbdCheckItemIndicator checkItemIndicator, PbdCheckInput checkInput) {
        // Reloads the indicator from "pbd_indicator" on every call.
        PbdIndicator indicator = PbdIndicatorModelBuilder.create()
                .getIndicatorByDyn(BusinessDataServiceHelper.loadSingle(checkItemIndicator.getIndicatorId(), "pbd_indicator"));
        // The service is chosen by indicator type and may be null.
        PbdIndicatorService indicatorService = PbdBusinessFactory.serviceOf(PbdIndicatorService.class, indicator.getType());
        PbdDim dim = PbdIndicatorModelBuilder.getDimByID(checkItem.getDimId());
        // With no mapping field for the dimension on the target form, dimValue is null, no row can
        // match and the result is 0.
        String mappingField = PbdMonitorUtil.getMappingField(dim, checkInput.getTargetFormId());
        Object dimValue = mappingField == null ? null : checkInput.getTargetObj().get(mappingField);
        // A missing service or a blank formula gives 0 without calculating.
        if (indicatorService == null || StringUtils.isBlank(indicator.getCalformula())) {
            return BigDecimal.ZERO;
        }
        String expression = SerializationUtils.fromJsonString(indicator.getCalformula(), CRFormula.class).getExpression();
        // Calculates every row of the indicator, then scans for the one to use.
        for (Map<String, Object> row : indicatorService.calculate(indicator, expression, null)) {
            // Compared as text, so a Long 42 and a row value "42" match.
            if (dimValue != null && Objects.equals(String.valueOf(row.get(dim.getNumber())), String.valueOf(dimValue))) {
                // Returns the first matching row's "value" as stored, which need not be a
                // BigDecimal.
                return row.get("value");
            }
        }
        // No row matched, so the indicator counts as 0.
        return BigDecimal.ZERO;
    }
}
