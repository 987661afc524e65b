package kd.scm.pbd.business.indicator.builder;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pbd.business.indicator.model.PbdDim;
import kd.scm.pbd.business.indicator.model.PbdDimEntry;
import kd.scm.pbd.business.indicator.model.PbdIndicator;
import kd.scm.pbd.business.indicator.model.PbdIndicatorDimEntry;
import kd.scm.pbd.business.indicator.model.PbdPostFilter;
import kd.scm.pbd.business.indicator.util.PbdIndicatorUtil;

/**
 * Builds the indicator model from pbd_indicator and pbd_dim data, and reads and writes its JSON.
 */
public class PbdIndicatorModelBuilder {

    public static PbdIndicatorModelBuilder create() {
        return new PbdIndicatorModelBuilder();
    }

    /** The field tree of a business object, as PbdIndicatorUtil builds it. */
    public static TreeNode buildDynamicPropertyTreeNode(String formId) {
        return PbdIndicatorUtil.buildDynamicPropTree(formId, null);
    }

    /** The indicator of pbd_indicator data: its fields, the dimension rows and the sub-indicators. */
    public PbdIndicator getIndicatorByDyn(DynamicObject dataEntity) {
        PbdIndicator indicator = new PbdIndicator();
        indicator.setId(dataEntity.getLong("id"));
        indicator.setNumber(dataEntity.getString("number"));
        indicator.setName(dataEntity.getString("name"));
        indicator.setType(dataEntity.getString("indicatortype"));
        DynamicObject bizObject = dataEntity.getDynamicObject("bizobject");
        indicator.setBizObject(bizObject == null ? null : bizObject.getString("number"));
        indicator.setFilterCondition(dataEntity.getString("filtercondition_tag"));
        indicator.setOrderBys(dataEntity.getString("orderbys_tag"));
        String postFilters = dataEntity.getString("postfilters_tag");
        if (StringUtils.isNotBlank(postFilters)) {
            indicator.setPostFilters(JSON.parseArray(postFilters, PbdPostFilter.class));
        }
        indicator.setCalformula(dataEntity.getString("calformula_tag"));
        indicator.getIndicatorDimEntryList().addAll(buildIndicatorDimEntryListByDimEntry(dataEntity.getDynamicObjectCollection("dimentry")));
        for (DynamicObject row : dataEntity.getDynamicObjectCollection("entryentity")) {
            DynamicObject subIndicator = BusinessDataServiceHelper.loadSingleFromCache(row.getLong("subindicator_id"), "pbd_indicator");
            if (subIndicator != null) {
                indicator.getSubIndicators().add(getIndicatorByDyn(subIndicator));
            }
        }
        return indicator;
    }

    /** The dimension entries of dimension rows (indicatordim, timedim, dimfilters_tag); rows whose dimension is gone are left out. */
    public List<PbdIndicatorDimEntry> buildIndicatorDimEntryListByDimEntry(DynamicObjectCollection dimEntryCol) {
        List<PbdIndicatorDimEntry> dimEntries = new ArrayList<>();
        for (DynamicObject row : dimEntryCol) {
            PbdDim dim = getDimByID(row.getLong("indicatordim_id"));
            if (dim != null) {
                PbdIndicatorDimEntry dimEntry = parseIndicatorDimEntry(row.getString("dimfilters_tag"));
                dimEntry.setDim(dim);
                if (StringUtils.isBlank(dimEntry.getTimeDim())) {
                    dimEntry.setTimeDim(row.getString("timedim"));
                }
                dimEntries.add(dimEntry);
            }
        }
        return dimEntries;
    }

    /** The indicators of stored pbd_indicator ids, in the order of the ids; ids with no record are left out. */
    public List<PbdIndicator> getIndicatorsByIds(List<Long> indicatorIds) {
        List<PbdIndicator> indicators = new ArrayList<>();
        for (Long indicatorId : indicatorIds) {
            DynamicObject indicatorDyn = BusinessDataServiceHelper.loadSingleFromCache(indicatorId, "pbd_indicator");
            if (indicatorDyn != null) {
                indicators.add(getIndicatorByDyn(indicatorDyn));
            }
        }
        return indicators;
    }

    /** The indicator of a stored id; null when there is none. */
    public PbdIndicator getIndicatorById(Long indicatorId) {
        List<PbdIndicator> indicators = getIndicatorsByIds(java.util.Collections.singletonList(indicatorId));
        return indicators.isEmpty() ? null : indicators.get(0);
    }

    public String indicator2Json(PbdIndicator indicator) {
        return JSON.toJSONString(indicator);
    }

    /** The dimension entry of the JSON a dimension filter dialog returns; an empty one for blank JSON. */
    public PbdIndicatorDimEntry parseIndicatorDimEntry(String json) {
        return StringUtils.isBlank(json) ? new PbdIndicatorDimEntry() : JSON.parseObject(json, PbdIndicatorDimEntry.class);
    }

    /** The dimension of a stored pbd_dim id; null when there is none. */
    public static PbdDim getDimByID(Long dimId) {
        DynamicObject dimDyn = dimId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(dimId, "pbd_dim");
        return dimDyn == null ? null : getDim(dimDyn);
    }

    /** The dimension of pbd_dim data, with one entry per mapped business object. */
    public static PbdDim getDim(DynamicObject dimDyn) {
        PbdDim dim = new PbdDim();
        dim.setId(dimDyn.getLong("id"));
        dim.setNumber(dimDyn.getString("number"));
        dim.setName(dimDyn.getString("name"));
        dim.setType(dimDyn.getString("type"));
        dim.setPlugin(dimDyn.getString("plugin"));
        List<PbdDimEntry> dimEntries = new ArrayList<>();
        for (DynamicObject row : dimDyn.getDynamicObjectCollection("entryentity")) {
            DynamicObject mappingEntity = row.getDynamicObject("mappingentity");
            if (mappingEntity != null) {
                PbdDimEntry dimEntry = new PbdDimEntry();
                dimEntry.setFormId(mappingEntity.getString("number"));
                dimEntry.setMappingField(row.getString("mappingfield"));
                dimEntry.setRelatedFields(row.getString("relatedfields"));
                dimEntries.add(dimEntry);
            }
        }
        dim.setDimEntryList(dimEntries);
        return dim;
    }
}
