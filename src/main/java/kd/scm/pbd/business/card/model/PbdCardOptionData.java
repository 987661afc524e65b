package kd.scm.pbd.business.card.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.scm.pbd.business.indicator.model.PbdDimValue;
import kd.scm.pbd.business.indicator.model.PbdIndicator;
import kd.scm.pbd.business.indicator.model.PbdIndicatorDimEntry;

/**
 * What a card component gives its card: the option it draws (its template's option with the bound
 * values and the indicator data in place), the indicators bound to it, their ids per bound item
 * (one list per series), the bound dimensions and the dimension values the data runs over.
 */
public class PbdCardOptionData {

    private Map<String, Object> option;
    private List<PbdIndicator> indicatorList;
    private List<List<Object>> indicatorIdsList = new ArrayList<>();
    private List<PbdIndicatorDimEntry> indicatorDimEntryList = new ArrayList<>();
    private List<PbdDimValue> dimValues = new ArrayList<>();

    public Map<String, Object> getOption() {
        return option;
    }

    public void setOption(Map<String, Object> option) {
        this.option = option;
    }

    public List<PbdIndicator> getIndicatorList() {
        return indicatorList;
    }

    public void setIndicatorList(List<PbdIndicator> indicatorList) {
        this.indicatorList = indicatorList;
    }

    public List<List<Object>> getIndicatorIdsList() {
        return indicatorIdsList;
    }

    public void setIndicatorIdsList(List<List<Object>> indicatorIdsList) {
        this.indicatorIdsList = indicatorIdsList;
    }

    public List<PbdIndicatorDimEntry> getIndicatorDimEntryList() {
        return indicatorDimEntryList;
    }

    public void setIndicatorDimEntryList(List<PbdIndicatorDimEntry> indicatorDimEntryList) {
        this.indicatorDimEntryList = indicatorDimEntryList;
    }

    public List<PbdDimValue> getDimValues() {
        return dimValues;
    }

    public void setDimValues(List<PbdDimValue> dimValues) {
        this.dimValues = dimValues;
    }
}
