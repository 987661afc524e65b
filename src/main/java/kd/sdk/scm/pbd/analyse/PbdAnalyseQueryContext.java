/*
 * Gathers what one analysis-report query needs: page values by property, the dimension configs,
 * the messages that block the search, and filter rows per indicator. The model-based build first
 * lets each dimension's filter write its page value into params. It then checks every ordered pair
 * of dimensions and adds a message when a lower bound exceeds an upper bound on a shared indicator
 * field. isSearch stays true only while no message has been added.
 */
package kd.sdk.scm.pbd.analyse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.SimpleFilterRow;

/**
 * The query of an analysis report page: the page's values by property, its filter dimensions, the
 * messages that stop the query, and the filter rows each indicator gets.
 */
public class PbdAnalyseQueryContext {

    /**
     * Insertion-ordered, so values follow the order of the configs.
     */
    private Map<String, Object> params = new LinkedHashMap<>();
    private List<PbdQueryConfig> mcmQueryConfigs = new ArrayList<>();
    /**
     * A set, so the same message from a repeated pair is kept once, in first-added order.
     */
    private Set<String> messageInfos = new LinkedHashSet<>();
    private Map<Long, List<SimpleFilterRow>> indicatorFilterRows = new LinkedHashMap<>();

    /**
     * Stores the given map and list themselves rather than copies.
     */
    public static PbdAnalyseQueryContext build(Map<String, Object> params, List<PbdQueryConfig> mcmQueryConfigs) {
        PbdAnalyseQueryContext context = new PbdAnalyseQueryContext();
        context.setParams(params);
        context.setMcmQueryConfigs(mcmQueryConfigs);
        return context;
    }

    /**
     * Each dimension's filter takes its value from the page; the query stops where a lower bound
     * (">=") is above the upper bound ("<=") of the same indicator field.
     */
    @SuppressWarnings("unchecked")
    public static PbdAnalyseQueryContext build(List<PbdQueryConfig> mcmQueryConfigs, IDataModel model) {
        // A fresh map, so params holds only what the filters put in.
        PbdAnalyseQueryContext context = build(new LinkedHashMap<>(), mcmQueryConfigs);
        for (PbdQueryConfig config : mcmQueryConfigs) {
            // A config without a filter adds no value and fails the pair check below.
            if (config.getQueryFilter() != null) {
                config.getQueryFilter().buildPbdAnalyseQuery(context, config, model);
            }
        }
        // Checks every ordered pair, the same config with itself included.
        for (PbdQueryConfig from : mcmQueryConfigs) {
            for (PbdQueryConfig to : mcmQueryConfigs) {
                Object fromValue = context.getParams().get(from.getQueryProperty());
                Object toValue = context.getParams().get(to.getQueryProperty());
                // Checks apply only to two values of the same Comparable class, which keeps
                // compareTo from mixing types. A missing value (not put by the filter) or a list
                // of several values is never compared. Example: a ">=" value of 10 and a "<="
                // value of 5, both mapping indicator 1 to "qty", give 10 > 5 and a message.
                if (from.getQueryFilter() != null && to.getQueryFilter() != null && ">=".equals(from.getQueryFilter().getCompareType(from))
                        && "<=".equals(to.getQueryFilter().getCompareType(to)) && fromValue instanceof Comparable && toValue != null
                        && fromValue.getClass() == toValue.getClass() && from.getIndicatorFields().entrySet().stream()
                        .anyMatch(field -> Objects.equals(to.getIndicatorFields().get(field.getKey()), field.getValue()))
                        && ((Comparable<Object>) fromValue).compareTo(toValue) > 0) {
                    context.getMessageInfos().add(ResManager.loadKDString("“{0}”不能大于“{1}”。", "PbdAnalyseQueryContext_0", "scm-pbd-business",
                            name(model, from), name(model, to)));
                }
            }
        }
        return context;
    }

    /**
     * Uses the property's display name in the current locale.
     */
    private static String name(IDataModel model, PbdQueryConfig config) {
        return model.getDataEntityType().getProperty(config.getQueryProperty()).getDisplayName().getLocaleValue();
    }

    /**
     * True only while no blocking message has been added.
     */
    public boolean isSearch() {
        return messageInfos.isEmpty();
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public List<PbdQueryConfig> getMcmQueryConfigs() {
        return mcmQueryConfigs;
    }

    public void setMcmQueryConfigs(List<PbdQueryConfig> mcmQueryConfigs) {
        this.mcmQueryConfigs = mcmQueryConfigs;
    }

    public Set<String> getMessageInfos() {
        return messageInfos;
    }

    public void setMessageInfos(Set<String> messageInfos) {
        this.messageInfos = messageInfos;
    }

    /** Indicator id to the filter rows of the page's values on its fields. */
    public Map<Long, List<SimpleFilterRow>> getIndicatorFilterRows() {
        return indicatorFilterRows;
    }

    public void setIndicatorFilterRows(Map<Long, List<SimpleFilterRow>> indicatorFilterRows) {
        this.indicatorFilterRows = indicatorFilterRows;
    }
}
