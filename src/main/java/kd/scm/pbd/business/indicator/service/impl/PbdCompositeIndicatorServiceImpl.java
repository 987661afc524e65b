/*
 * Computes each sub-indicator with the service chosen by its type and the expression of its own
 * stored formula, over its whole data range. The sub results are folded into groups keyed by the
 * composite's dimension values, each sub-indicator's value sitting under its number. The
 * composite's expression is then evaluated per group with those numbers as variables, giving one
 * result map per group with the dimension values first and "value" last.
 */
package kd.scm.pbd.business.indicator.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.formula.FormulaEngine;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pbd.business.PbdBusinessFactory;
import kd.scm.pbd.business.formula.model.PbdCRFormula;
import kd.scm.pbd.business.indicator.builder.PbdIndicatorModelBuilder;
import kd.scm.pbd.business.indicator.model.PbdIndicator;
import kd.scm.pbd.business.indicator.model.PbdIndicatorDimEntry;
import kd.scm.pbd.business.indicator.service.PbdIndicatorService;

/**
 * Computes a composite indicator over its sub-indicators: each sub-indicator is computed with its
 * own formula, its results are matched by the composite's dimension values, and the formula takes
 * each sub-indicator's value under its number.
 */
public class PbdCompositeIndicatorServiceImpl implements PbdIndicatorService {

    @Override
    public Object tryCal(String formId, PbdCRFormula formula, List<Object> tryCalDatas, Map<String, Object> customParams) {
        // The indicator is loaded from storage by the "indicatorId" param; a missing record gives
        // an empty list.
        DynamicObject indicatorDyn = BusinessDataServiceHelper.loadSingle(customParams.get("indicatorId"), "pbd_indicator");
        if (indicatorDyn == null) {
            return new ArrayList<>();
        }
        return calculate(PbdIndicatorModelBuilder.create().getIndicatorByDyn(indicatorDyn), formula.getExpression(), tryCalDatas);
    }

    @Override
    public List<Map<String, Object>> calculate(PbdIndicator indicator, String expression, List<Object> pks) {
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        for (PbdIndicator subIndicator : indicator.getSubIndicators()) {
            PbdIndicatorService service = PbdBusinessFactory.serviceOf(PbdIndicatorService.class, subIndicator.getType());
            String subExpression = StringUtils.isBlank(subIndicator.getCalformula()) ? null
                    : JSON.parseObject(subIndicator.getCalformula(), CRFormula.class).getExpression();
            // A sub-indicator with no service for its type or with a blank stored expression adds
            // no variable to any group.
            if (service == null || StringUtils.isBlank(subExpression)) {
                continue;
            }
            // Null pks, so each sub-indicator covers its whole data range.
            for (Map<String, Object> subResult : service.calculate(subIndicator, subExpression, null)) {
                List<Object> key = new ArrayList<>();
                for (PbdIndicatorDimEntry dimEntry : indicator.getIndicatorDimEntryList()) {
                    // A composite dimension missing from a sub result puts null at that key
                    // position.
                    key.add(subResult.get(dimEntry.getDim().getNumber()));
                }
                Map<String, Object> values = groups.computeIfAbsent(key, k -> new HashMap<>());
                // A null value still creates the group but binds nothing. Rows of one sub sharing
                // a key are summed, e.g. a sub grouped by region and month with 3 and 4 for one
                // region gives 7 there.
                if (subResult.get("value") != null) {
                    values.merge(subIndicator.getNumber(), subResult.get("value"),
                            (old, value) -> FormulaEngine.calculate("sum(a, b)", Map.of("a", old, "b", value)));
                }
            }
        }
        List<Map<String, Object>> results = new ArrayList<>();
        groups.forEach((key, values) -> {
            Map<String, Object> result = new LinkedHashMap<>();
            for (int i = 0; i < key.size(); i++) {
                result.put(indicator.getIndicatorDimEntryList().get(i).getDim().getNumber(), key.get(i));
            }
            // A sub-indicator with no value in a group is absent from that group's variables.
            result.put("value", FormulaEngine.calculate(expression, values));
            results.add(result);
        });
        return results;
    }
}
