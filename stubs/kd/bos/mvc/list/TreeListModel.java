/* Stand-in for the host platform's tree list model: the root node and the node selected now. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public class TreeListModel {

    private final TreeNode root = new TreeNode("0");
    private Object currentNodeId;
    private final List<QFilter> treeFilter = new ArrayList<>();

    /** The filters the tree's nodes are read by. */
    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    public TreeNode getRoot() {
        return root;
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }
}
