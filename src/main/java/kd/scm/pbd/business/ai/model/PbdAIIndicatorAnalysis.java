/*
 * Carries the analysis text and the suggestion of one indicator as two plain properties, each null
 * until set.
 */
package kd.scm.pbd.business.ai.model;

/**
 * The AI analysis of an indicator: its analysis text and its suggestion.
 */
public class PbdAIIndicatorAnalysis {

    /**
     * No checks: any string, blank or null, is kept as given.
     */
    private String indicatorAnalysis;
    private String indicatorSuggestion;

    public String getIndicatorAnalysis() {
        return indicatorAnalysis;
    }

    public void setIndicatorAnalysis(String indicatorAnalysis) {
        this.indicatorAnalysis = indicatorAnalysis;
    }

    public String getIndicatorSuggestion() {
        return indicatorSuggestion;
    }

    public void setIndicatorSuggestion(String indicatorSuggestion) {
        this.indicatorSuggestion = indicatorSuggestion;
    }
}
