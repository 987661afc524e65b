/*
 * A plain holder for the result switch. The map offers the choices, and the three current fields
 * record the scheme, dimension and dimension value selected.
 */
package kd.scm.pbd.business.monitor.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the result switch offers: the monitor results by scheme and dimension, and the scheme,
 * dimension and dimension value chosen.
 */
public class PbdMonitorResSwitchInfo {

    /**
     * Maps scheme id to an inner map of dimension id to result id, so {10 -> {20 -> 30}} means
     * result 30 for scheme 10 and dimension 20. The outer LinkedHashMap keeps schemes in insertion
     * order. The inner map's order depends on the map the caller supplies.
     */
    private Map<Long, Map<Long, Long>> schemeId2DimId2ResultIdMap = new LinkedHashMap<>();
    private Long currentMonitorSchemeId;
    private Long currentDimId;
    /**
     * Typed Object. Result entries store dimension value ids as text, so compare with care.
     */
    private Object currentDimValueId;

    public Map<Long, Map<Long, Long>> getSchemeId2DimId2ResultIdMap() {
        return schemeId2DimId2ResultIdMap;
    }

    public void setSchemeId2DimId2ResultIdMap(Map<Long, Map<Long, Long>> schemeId2DimId2ResultIdMap) {
        this.schemeId2DimId2ResultIdMap = schemeId2DimId2ResultIdMap;
    }

    public Long getCurrentMonitorSchemeId() {
        return currentMonitorSchemeId;
    }

    public void setCurrentMonitorSchemeId(Long currentMonitorSchemeId) {
        this.currentMonitorSchemeId = currentMonitorSchemeId;
    }

    public Long getCurrentDimId() {
        return currentDimId;
    }

    public void setCurrentDimId(Long currentDimId) {
        this.currentDimId = currentDimId;
    }

    public Object getCurrentDimValueId() {
        return currentDimValueId;
    }

    public void setCurrentDimValueId(Object currentDimValueId) {
        this.currentDimValueId = currentDimValueId;
    }
}
