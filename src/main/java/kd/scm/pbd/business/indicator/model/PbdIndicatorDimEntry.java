package kd.scm.pbd.business.indicator.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A dimension of an indicator, with how its values are taken: filters, a time dimension or a plugin.
 */
public class PbdIndicatorDimEntry {

    private PbdDim dim;
    private String timeDim;
    private List<PbdDimFilter> dimFilters = new ArrayList<>();
    private String plugin;

    public PbdDim getDim() {
        return dim;
    }

    public void setDim(PbdDim dim) {
        this.dim = dim;
    }

    public String getTimeDim() {
        return timeDim;
    }

    public void setTimeDim(String timeDim) {
        this.timeDim = timeDim;
    }

    public List<PbdDimFilter> getDimFilters() {
        return dimFilters;
    }

    public void setDimFilters(List<PbdDimFilter> dimFilters) {
        this.dimFilters = dimFilters;
    }

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }
}
