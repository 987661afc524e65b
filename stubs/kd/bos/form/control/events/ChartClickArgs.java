/* Stand-in for the host platform's clicked point of a chart: the series type and index and the data index. */
package kd.bos.form.control.events;

public class ChartClickArgs {

    private String seriesType;
    private int seriesIndex;
    private int dataIndex;

    public String getSeriesType() {
        return seriesType;
    }

    public void setSeriesType(String seriesType) {
        this.seriesType = seriesType;
    }

    public int getSeriesIndex() {
        return seriesIndex;
    }

    public void setSeriesIndex(int seriesIndex) {
        this.seriesIndex = seriesIndex;
    }

    public int getDataIndex() {
        return dataIndex;
    }

    public void setDataIndex(int dataIndex) {
        this.dataIndex = dataIndex;
    }
}
