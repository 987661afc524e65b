/* Stand-in for the host platform's tree list model: the root node and the node selected now. */
package kd.bos.mvc.list;

import kd.bos.entity.tree.TreeNode;

public class TreeListModel {

    private final TreeNode root = new TreeNode("0");
    private Object currentNodeId;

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
