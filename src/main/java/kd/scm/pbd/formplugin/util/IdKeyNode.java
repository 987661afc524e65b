package kd.scm.pbd.formplugin.util;

import kd.bos.entity.tree.TreeNode;

/**
 * A cost model tree row while its formula tree is built: the row id, the row key and the tree node
 * made for the row, to which the nodes of its child rows are added.
 */
public class IdKeyNode {

    private final long id;
    private final String key;
    private final TreeNode rootNode;

    public IdKeyNode(long id, String key, TreeNode rootNode) {
        this.id = id;
        this.key = key;
        this.rootNode = rootNode;
    }

    public long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public TreeNode getRootNode() {
        return rootNode;
    }
}
