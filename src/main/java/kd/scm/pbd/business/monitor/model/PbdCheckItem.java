/*
 * Holds one check item as getCheckItemByDyn builds it from stored data, with plain getters and
 * setters that do no checks on the values.
 */
package kd.scm.pbd.business.monitor.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A check item (pbd_check_item): its type and assessment method, its dimension and risk level score
 * scheme, its indicators with their score standards, and its check rules.
 */
public class PbdCheckItem {

    private Long id;
    private String number;
    private String name;
    private String type;
    /**
     * Holds the raw assessmentmethod combo value, which compares against the getVal values of
     * PbdAssessmentMethodEnum.
     */
    private String assessmentMethod;
    private Long dimId;
    private Long riskLevelScoreId;
    /**
     * Both lists start empty and are filled by appending through their getters; the setters swap
     * in a new list, so a caller still holding the old list no longer sees changes.
     */
    private List<PbdCheckItemIndicator> indicators = new ArrayList<>();
    private List<PbdCheckRule> checkRules = new ArrayList<>();

    /** The ids of the indicators the check item uses. */
    public List<Long> getIndicatorIds() {
        // Ids follow the indicator order, one per indicator, and a null id stays null. A new list
        // is built on each call, so changing it leaves the item unchanged.
        List<Long> ids = new ArrayList<>(indicators.size());
        indicators.forEach(indicator -> ids.add(indicator.getIndicatorId()));
        return ids;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAssessmentMethod() {
        return assessmentMethod;
    }

    public void setAssessmentMethod(String assessmentMethod) {
        this.assessmentMethod = assessmentMethod;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public Long getRiskLevelScoreId() {
        return riskLevelScoreId;
    }

    public void setRiskLevelScoreId(Long riskLevelScoreId) {
        this.riskLevelScoreId = riskLevelScoreId;
    }

    public List<PbdCheckItemIndicator> getIndicators() {
        return indicators;
    }

    public void setIndicators(List<PbdCheckItemIndicator> indicators) {
        this.indicators = indicators;
    }

    public List<PbdCheckRule> getCheckRules() {
        return checkRules;
    }

    public void setCheckRules(List<PbdCheckRule> checkRules) {
        this.checkRules = checkRules;
    }
}
