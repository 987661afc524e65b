package kd.scm.pbd.business.indicator.service;

import java.util.List;
import java.util.Map;

import kd.scm.pbd.business.indicator.model.PbdIndicator;

/**
 * Computes an indicator: one result row per combination of its dimension values, each with the
 * dimension values by dimension number and the indicator's value under "value".
 */
public interface PbdIndicatorService {

    List<Map<String, Object>> calculate(PbdIndicator indicator);
}
