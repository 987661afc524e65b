/*
 * Stand-in for the host platform's field tree builder: the tree of an entity's fields, the entity
 * at the root (its name as id) and an entry as a node over its fields. A node's id is the field key
 * (with the entry's key before it when the option asks), its text the caption. A base data field
 * can hold its entity's fields (key "field.sub") and its primary key ("field.id"). The filter
 * columns of an entity: one per field of the head and of each entry (entry fields by their own
 * key), and for a base data field one more per field of the entity it references ("supplier.number").
 * A property of a type the option keeps out is left out of the tree.
 */
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {

    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        TreeNode root = new TreeNode("", type.getName(), type.getDisplayName().getLocaleValue());
        root.setIsOpened(true);
        addFields(root, type, "", option);
        return root;
    }

    private static void addFields(TreeNode parent, DynamicObjectType type, String prefix, PropTreeBuildOption option) {
        for (IDataEntityProperty property : type.getProperties()) {
            String key = prefix + property.getName();
            if ("id".equals(property.getName()) && !option.isIncludePKField()
                    || option.getForbidRefPropFieldTypes().stream().anyMatch(forbidden -> forbidden.isInstance(property))) {
                continue;
            }
            TreeNode node = new TreeNode(parent.getId(), key, property.getDisplayName().getLocaleValue());
            parent.addChild(node);
            if (property instanceof DynamicCollectionProperty) {
                addFields(node, ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType(),
                        option.isIncludeEntryEntityAsKeyPrefix() ? key + "." : "", option);
            } else if (property instanceof BasedataProp && option.isIncludeBDRefProp()) {
                PropTreeBuildOption refOption = new PropTreeBuildOption();
                refOption.setIncludePKField(option.isIncludeBDPropPK());
                addFields(node, EntityMetadataCache.getDataEntityType(((BasedataProp) property).getRefEntity()), key + ".", refOption);
            }
        }
    }

    public static List<Map<String, Object>> buildFilterColumns(MainEntityType mainType, FilterFieldBuildOption option) {
        List<Map<String, Object>> columns = new ArrayList<>();
        addColumns(mainType, columns);
        return columns;
    }

    private static void addColumns(DynamicObjectType type, List<Map<String, Object>> columns) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                addColumns(((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType(), columns);
            } else if (!"id".equals(property.getName())) {
                columns.add(column(property.getName()));
                if (property instanceof BasedataProp) {
                    for (IDataEntityProperty refField : EntityMetadataCache.getDataEntityType(((BasedataProp) property).getRefEntity()).getProperties()) {
                        if (!"id".equals(refField.getName()) && !(refField instanceof DynamicCollectionProperty)) {
                            columns.add(column(property.getName() + "." + refField.getName()));
                        }
                    }
                }
            }
        }
    }

    private static Map<String, Object> column(String fieldName) {
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("fieldName", fieldName);
        return column;
    }
}
