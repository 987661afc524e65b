package kd.scm.pbd.business.indicator.model;

import com.alibaba.fastjson.annotation.JSONField;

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
    private Object value;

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

    /** The value of the dimension that the data is narrowed to (a clicked category); null for all. */
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /** The text of how the values are taken: the filter names each followed by ";", else the time dimension, else the plugin. */
    @JSONField(serialize = false)
    public String getDimFiltersDesc() {
        StringBuilder desc = new StringBuilder();
        for (PbdDimFilter dimFilter : dimFilters) {
            desc.append(dimFilter.getName()).append(";");
        }
        if (desc.length() > 0) {
            return desc.toString();
        }
        return timeDim != null && !timeDim.isEmpty() ? timeDim : plugin;
    }
}
