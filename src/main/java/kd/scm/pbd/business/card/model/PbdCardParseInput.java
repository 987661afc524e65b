package kd.scm.pbd.business.card.model;

/**
 * What parsing a card component gives: the option the card draws, and its indicator data.
 */
public class PbdCardParseInput {

    private boolean outputOption;
    private boolean outputChartData;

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
}
