/*
 * Holds a dimension's id, number, name, type and the forms it maps to. In the indicator services
 * the number keys the dimension's value in each result row, and the type code (a PbdDimTypeEnum
 * value) decides whether the value comes from filters, a date period or a mapped field.
 */
package kd.scm.pbd.business.indicator.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A dimension (pbd_dim): its type and the forms it maps to.
 */
public class PbdDim {

    private Long id;
    private String number;
    private String name;
    private String type;
    private String plugin;
    /**
     * One mapping per form. The basic service reads the last mapping whose form is the indicator's
     * business object, and the filter helper uses every matching one.
     */
    private List<PbdDimEntry> dimEntryList = new ArrayList<>();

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

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }

    public List<PbdDimEntry> getDimEntryList() {
        return dimEntryList;
    }

    public void setDimEntryList(List<PbdDimEntry> dimEntryList) {
        this.dimEntryList = dimEntryList;
    }
}
