/*
 * Builds an entity's property tree, prunes it with a selection strategy and returns it as JSON.
 * buildTree2JSON loads the metadata and builds the tree with each entry field keyed by its entry.
 * filter then walks the tree depth first: an entry node stays only if one of its children
 * survives, and any other node stays only if its name resolves to a property that the strategy
 * accepts.
 */
package kd.scm.pbd.common.utils;

import java.util.Iterator;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.scm.pbd.common.strategy.IColsSelectStrategy;

/**
 * 实体字段树：分录字段以"分录.字段"为标识，按选择策略过滤，字段都被过滤掉的分录也去掉。
 */
public class MetaHelper {

    private final IColsSelectStrategy strategy;
    private final String entityNumber;

    public MetaHelper(IColsSelectStrategy strategy, String entityNumber) {
        this.strategy = strategy;
        this.entityNumber = entityNumber;
    }

    public String buildTree2JSON() {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        PropTreeBuildOption option = new PropTreeBuildOption();
        // With the prefix, entry fields get ids such as entry.field, which is why filter takes the
        // last dotted part as the property name.
        option.setIncludeEntryEntityAsKeyPrefix(true);
        TreeNode root = FormTreeBuilder.buildDynamicPropertyTree(entityType, option);
        filter(root, entityType);
        return SerializationUtils.toJsonString(root);
    }

    private void filter(TreeNode parent, MainEntityType entityType) {
        if (parent.getChildren() == null) {
            return;
        }
        // Nodes are removed through the iterator so that the children list can shrink during the
        // walk.
        for (Iterator<TreeNode> iterator = parent.getChildren().iterator(); iterator.hasNext(); ) {
            TreeNode node = iterator.next();
            String[] keys = node.getId().split("\\.");
            IDataEntityProperty property = entityType.findProperty(keys[keys.length - 1]);
            if (property instanceof DynamicCollectionProperty) {
                // The entry is pruned first and checked afterwards, so an entry whose fields were
                // all turned away is removed as well.
                filter(node, entityType);
                if (node.getChildren() == null || node.getChildren().isEmpty()) {
                    iterator.remove();
                }
            } else if (property == null || !strategy.accept(property)) {
                iterator.remove();
            }
        }
    }
}
