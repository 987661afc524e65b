/*
 * Describes an indicator for the indicator services: what data it covers, how its rows are
 * narrowed and ordered, the formula it stores, its dimensions and, for a composite, its
 * sub-indicators. The dimension entry list fixes both the grouping and the key order of each
 * result row.
 */
package kd.scm.pbd.business.indicator.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An indicator (pbd_indicator): a basic one computes a formula over the rows of a business object in a data range, a composite one over its sub-indicators; both grouped by their dimensions.
 */
public class PbdIndicator {

    private Long id;
    private String number;
    private String name;
    /**
     * A PbdIndicatorTypeEnum value; the composite service picks each sub-indicator's service by
     * it.
     */
    private String type;
    private String bizObject;
    /**
     * JSON of a FilterCondition, built into the QFilter that sets the data range; blank means
     * every row.
     */
    private String filterCondition;
    /**
     * JSON array of FieldSort; the first entry is the main sort key.
     */
    private String orderBys;
    /**
     * Applied in memory after loading; a row must pass every one of them.
     */
    private List<PbdPostFilter> postFilters = new ArrayList<>();
    /**
     * JSON of a CRFormula; the composite service reads its expression and skips a sub-indicator
     * whose formula is blank.
     */
    private String calformula;
    /**
     * Entry i gives position i of each grouping key and of the dimension columns in a result.
     */
    private List<PbdIndicatorDimEntry> indicatorDimEntryList = new ArrayList<>();
    /**
     * Filled for a composite indicator; the dimension helpers intersect the dimensions of these.
     */
    private List<PbdIndicator> subIndicators = new ArrayList<>();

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

    public String getBizObject() {
        return bizObject;
    }

    public void setBizObject(String bizObject) {
        this.bizObject = bizObject;
    }

    public String getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(String filterCondition) {
        this.filterCondition = filterCondition;
    }

    public String getOrderBys() {
        return orderBys;
    }

    public void setOrderBys(String orderBys) {
        this.orderBys = orderBys;
    }

    public List<PbdPostFilter> getPostFilters() {
        return postFilters;
    }

    public void setPostFilters(List<PbdPostFilter> postFilters) {
        this.postFilters = postFilters;
    }

    public String getCalformula() {
        return calformula;
    }

    public void setCalformula(String calformula) {
        this.calformula = calformula;
    }

    public List<PbdIndicatorDimEntry> getIndicatorDimEntryList() {
        return indicatorDimEntryList;
    }

    public void setIndicatorDimEntryList(List<PbdIndicatorDimEntry> indicatorDimEntryList) {
        this.indicatorDimEntryList = indicatorDimEntryList;
    }

    public List<PbdIndicator> getSubIndicators() {
        return subIndicators;
    }

    public void setSubIndicators(List<PbdIndicator> subIndicators) {
        this.subIndicators = subIndicators;
    }
}
