package kd.sdk.scm.pbd.analyse;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;

import kd.sdk.scm.pbd.analyse.filter.AbstractPbdQueryFilter;

/**
 * One filter dimension of an analysis report: the page's property it reads, how it filters (its
 * type, and the class of a custom filter), and the field of each indicator's business object that
 * it narrows.
 */
public class PbdQueryConfig {

    private String queryClassName;
    private String queryProperty;
    private String queryType;
    private Map<Long, String> indicatorFields = new LinkedHashMap<>();
    private AbstractPbdQueryFilter queryFilter;

    public String getQueryClassName() {
        return queryClassName;
    }

    public void setQueryClassName(String queryClassName) {
        this.queryClassName = queryClassName;
    }

    public String getQueryProperty() {
        return queryProperty;
    }

    public void setQueryProperty(String queryProperty) {
        this.queryProperty = queryProperty;
    }

    public String getQueryType() {
        return queryType;
    }

    public void setQueryType(String queryType) {
        this.queryType = queryType;
    }

    /** Indicator id to the field of its business object that this dimension narrows. */
    public Map<Long, String> getIndicatorFields() {
        return indicatorFields;
    }

    public void setIndicatorFields(Map<Long, String> indicatorFields) {
        this.indicatorFields = indicatorFields;
    }

    /** The filter of the type, prepared by AnalyseQueryConfigUtils.setConfigQueryType; not kept in JSON. */
    @JSONField(serialize = false, deserialize = false)
    public AbstractPbdQueryFilter getQueryFilter() {
        return queryFilter;
    }

    @JSONField(serialize = false, deserialize = false)
    public void setQueryFilter(AbstractPbdQueryFilter queryFilter) {
        this.queryFilter = queryFilter;
    }
}
