package kd.scm.pbd.business.indicator.service;

import java.util.List;
import java.util.Map;

import kd.scm.pbd.business.formula.service.PbdFormulaCalService;
import kd.scm.pbd.business.indicator.model.PbdIndicator;

/**
 * Computes an indicator by its type: one result row per combination of its dimension values, each
 * with the values by dimension number and the formula's result under "value". As the formula
 * editor's trial service it computes the indicator passed in the "indicator" (or "indicatorId")
 * param with the formula being edited.
 */
public interface PbdIndicatorService extends PbdFormulaCalService {

    List<Map<String, Object>> calculate(PbdIndicator indicator, String expression, List<Object> pks);
}
