/*
 * Carries a request to parse a card component: two flags for which outputs to produce, and the
 * indicator and dimension-entry lists to use. PbdCardModelBuilder.cardParseInput2Json serializes
 * it with fastjson, so its getters decide the JSON keys.
 */
package kd.scm.pbd.business.card.model;

import java.util.List;

import kd.scm.pbd.business.indicator.model.PbdIndicator;
import kd.scm.pbd.business.indicator.model.PbdIndicatorDimEntry;

/**
 * What parsing a card component gives: the option the card draws, and its indicator data; and the
 * indicators and dimension entries it is given.
 */
public class PbdCardParseInput {

    /**
     * Both flags start false, so a caller must set each one for that output to be requested.
     */
    private boolean outputOption;
    private boolean outputChartData;
    /**
     * The lists start null, not empty, so readers must allow for a list that was never set.
     */
    private List<PbdIndicator> indicatorList;
    private List<PbdIndicatorDimEntry> indicatorDimEntryList;

    public boolean isOutputOption() {
        return outputOption;
    }

    public void setOutputOption(boolean outputOption) {
        this.outputOption = outputOption;
    }

    public boolean isOutputChartData() {
        return outputChartData;
    }

    public void setOutputChartData(boolean outputChartData) {
        this.outputChartData = outputChartData;
    }

    public List<PbdIndicator> getIndicatorList() {
        return indicatorList;
    }

    public void setIndicatorList(List<PbdIndicator> indicatorList) {
        this.indicatorList = indicatorList;
    }

    public List<PbdIndicatorDimEntry> getIndicatorDimEntryList() {
        return indicatorDimEntryList;
    }

    public void setIndicatorDimEntryList(List<PbdIndicatorDimEntry> indicatorDimEntryList) {
        this.indicatorDimEntryList = indicatorDimEntryList;
    }
}
