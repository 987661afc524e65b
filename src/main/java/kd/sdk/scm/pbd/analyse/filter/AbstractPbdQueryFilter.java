package kd.sdk.scm.pbd.analyse.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.sdk.scm.pbd.analyse.PbdAnalyseQueryContext;
import kd.sdk.scm.pbd.analyse.PbdQueryConfig;

/**
 * The filter of an analysis report's dimension. Filter types "1" (equal to the value, or in the
 * values), "2" (from the value) and "3" (up to the value) are built in; types "4", "5" and "6"
 * name a class that extends this one (with a no-arg constructor) and may change any step.
 */
public abstract class AbstractPbdQueryFilter {

    /** Takes the page's value of the dimension's property into the query: base data as its id, several as their ids. */
    public void buildPbdAnalyseQuery(PbdAnalyseQueryContext context, PbdQueryConfig config, IDataModel model) {
        Object value = model.getValue(config.getQueryProperty());
        if (value instanceof Collection) {
            List<Object> ids = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                ids.add(item instanceof DynamicObject ? pk((DynamicObject) item) : item);
            }
            value = ids.isEmpty() ? null : ids;
        } else if (value instanceof DynamicObject) {
            value = pk((DynamicObject) value);
        }
        if (value != null && !"".equals(value)) {
            context.getParams().put(config.getQueryProperty(), value);
        }
    }

    private static Object pk(DynamicObject value) {
        return value.getDataEntityType().getProperty("fbasedataid") != null ? value.getDynamicObject("fbasedataid").getPkValue() : value.getPkValue();
    }

    /** How the dimension's value compares with the indicator fields: "=" (or "in" for several), ">=" or "<=". */
    public String getCompareType(PbdQueryConfig config) {
        switch (String.valueOf(config.getQueryType())) {
            case "2":
                return ">=";
            case "3":
                return "<=";
            default:
                return "=";
        }
    }

    /** Clears the page's value of the dimension's property. */
    public void resetPbdAnalyseQuery(PbdAnalyseQueryContext context, PbdQueryConfig config, IDataModel model) {
        model.setValue(config.getQueryProperty(), null);
    }
}
