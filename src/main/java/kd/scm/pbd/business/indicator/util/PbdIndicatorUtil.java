package kd.scm.pbd.business.indicator.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.scm.pbd.business.indicator.builder.PbdIndicatorModelBuilder;
import kd.scm.pbd.business.indicator.model.PbdDimEntry;
import kd.scm.pbd.business.indicator.model.PbdIndicator;
import kd.scm.pbd.business.indicator.model.PbdIndicatorDimEntry;

/**
 * Indicator helpers: the field tree of a business object, the filter of indicators by dimension and
 * the dimensions common to sub-indicators.
 */
public class PbdIndicatorUtil {

    private static final String BILLHEAD = "billhead";

    /**
     * The fields of a business object as a tree: the root (id = formId) holds a "billhead" node
     * with the head fields and one node per entry with its fields ("entry.field"); a base data
     * field holds the fields of the entity it references ("field.sub"). With a reference property
     * only the fields of its kind are kept (same value type and, for base data, same entity).
     */
    public static TreeNode buildDynamicPropTree(String formId, IDataEntityProperty refProp) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        TreeNode root = new TreeNode("", formId, type.getDisplayName().getLocaleValue());
        root.setIsOpened(true);
        root.setChildren(new ArrayList<>());
        TreeNode head = new TreeNode(formId, BILLHEAD, BILLHEAD);
        addFields(head, type, "", refProp, true);
        addGroup(root, head);
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                TreeNode entry = new TreeNode(formId, property.getName(), property.getDisplayName().getLocaleValue());
                addFields(entry, ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType(), property.getName() + ".", refProp, true);
                addGroup(root, entry);
            }
        }
        return root;
    }

    private static void addGroup(TreeNode root, TreeNode group) {
        if (group.getChildren() != null) {
            root.addChild(group);
        }
    }

    private static void addFields(TreeNode parent, DynamicObjectType type, String prefix, IDataEntityProperty refProp, boolean withRefs) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty || "id".equals(property.getName())) {
                continue;
            }
            TreeNode node = new TreeNode(parent.getId(), prefix + property.getName(), property.getDisplayName().getLocaleValue());
            String refEntity = ((DynamicProperty) property).getRefEntity();
            if (refEntity != null && withRefs) {
                addFields(node, EntityMetadataCache.getDataEntityType(refEntity), node.getId() + ".", refProp, false);
            }
            if (refProp == null || node.getChildren() != null || sameKind(property, refProp)) {
                parent.addChild(node);
            }
        }
    }

    private static boolean sameKind(IDataEntityProperty property, IDataEntityProperty refProp) {
        return Objects.equals(property.getPropertyType(), refProp.getPropertyType())
                && Objects.equals(((DynamicProperty) property).getRefEntity(), ((DynamicProperty) refProp).getRefEntity());
    }

    /** The fields of a tree (its leaves) as combo items: the node id as value, its text as caption. */
    public static List<ComboItem> flattenTreeToComboItems(TreeNode tree) {
        List<ComboItem> items = new ArrayList<>();
        for (TreeNode child : tree.getChildren() == null ? new ArrayList<TreeNode>() : tree.getChildren()) {
            if (child.getChildren() == null) {
                items.add(new ComboItem(new LocaleString(child.getText()), child.getId()));
            } else {
                items.addAll(flattenTreeToComboItems(child));
            }
        }
        return items;
    }

    /** Indicators (pbd_indicator) that have every one of the dimensions; all when none is given. */
    public static QFilter getIndicatorFilterByDimIds(Set<Long> dimIds) {
        QFilter filter = QFilter.of("1=1");
        for (Long dimId : dimIds) {
            filter.and(new QFilter("dimentry.indicatordim", "=", dimId));
        }
        return filter;
    }

    /** The dimension ids that every sub-indicator of the indicators has, in the first one's order. */
    public static Set<Long> getValidDimIdSet(List<PbdIndicator> indicators) {
        Set<Long> validDimIds = null;
        for (PbdIndicator indicator : indicators) {
            for (PbdIndicator subIndicator : indicator.getSubIndicators()) {
                Set<Long> dimIds = new LinkedHashSet<>();
                for (PbdIndicatorDimEntry dimEntry : subIndicator.getIndicatorDimEntryList()) {
                    dimIds.add(dimEntry.getDim().getId());
                }
                if (validDimIds == null) {
                    validDimIds = dimIds;
                } else {
                    validDimIds.retainAll(dimIds);
                }
            }
        }
        return validDimIds == null ? new LinkedHashSet<>() : validDimIds;
    }

    /** The dimension ids that every one of the stored indicators has among its own dimensions. */
    public static Set<Long> getValidDimIdSetByIndicatorIds(List<Long> indicatorIds) {
        PbdIndicator all = new PbdIndicator();
        all.setSubIndicators(PbdIndicatorModelBuilder.create().getIndicatorsByIds(indicatorIds));
        return getValidDimIdSet(List.of(all));
    }

    /**
     * The filters of the rows behind the indicators, by business object: per basic indicator (a
     * composite one stands for its sub-indicators) its filter condition and, for each dimension
     * entry given a value, its mapping field of that object equal to the value; the indicators of one
     * object are joined with or. An indicator with no condition adds nothing.
     */
    public static Map<String, List<QFilter>> getFormFilterByIndicators(List<PbdIndicator> indicators, List<PbdIndicatorDimEntry> indicatorDimEntryList) {
        Map<String, List<QFilter>> formFilterMap = new LinkedHashMap<>();
        for (PbdIndicator indicator : indicators) {
            if (!indicator.getSubIndicators().isEmpty()) {
                getFormFilterByIndicators(indicator.getSubIndicators(), indicatorDimEntryList)
                        .forEach((formId, filters) -> addFormFilter(formFilterMap, formId, filters.isEmpty() ? null : filters.get(0)));
                continue;
            }
            String formId = indicator.getBizObject();
            QFilter filter = null;
            if (StringUtils.isNotBlank(indicator.getFilterCondition())) {
                FilterCondition condition = SerializationUtils.fromJsonString(indicator.getFilterCondition(), FilterCondition.class);
                filter = new FilterBuilder(EntityMetadataCache.getDataEntityType(formId), condition).getQFilter();
            }
            for (PbdIndicatorDimEntry dimEntry : indicatorDimEntryList == null ? new ArrayList<PbdIndicatorDimEntry>() : indicatorDimEntryList) {
                for (PbdDimEntry mapping : dimEntry.getValue() == null ? new ArrayList<PbdDimEntry>() : dimEntry.getDim().getDimEntryList()) {
                    if (StringUtils.equals(formId, mapping.getFormId())) {
                        QFilter dimFilter = new QFilter(mapping.getMappingField(), "=", dimEntry.getValue());
                        filter = filter == null ? dimFilter : filter.and(dimFilter);
                    }
                }
            }
            addFormFilter(formFilterMap, formId, filter);
        }
        return formFilterMap;
    }

    private static void addFormFilter(Map<String, List<QFilter>> formFilterMap, String formId, QFilter filter) {
        List<QFilter> filters = formFilterMap.computeIfAbsent(formId, key -> new ArrayList<>());
        if (filter != null) {
            if (filters.isEmpty()) {
                filters.add(filter);
            } else {
                filters.set(0, filters.get(0).or(filter));
            }
        }
    }
}
