package kd.scm.pbd.business.indicator.service.impl;

import java.util.List;
import java.util.Map;

import kd.scm.pbd.business.indicator.model.PbdIndicator;
import kd.scm.pbd.business.indicator.service.PbdIndicatorService;

/**
 * Computes a basic indicator over the rows of its business object.
 */
public class PbdBasicIndicatorServiceImpl implements PbdIndicatorService {

    @Override
    public List<Map<String, Object>> calculate(PbdIndicator indicator) {
        throw new UnsupportedOperationException("not yet");
    }
}
