/*
 * Stand-in for the host platform's tree view: the nodes shown (recorded as "tree"), the node in
 * focus and the nodes checked, and the listeners of clicks and checks.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.mvc.form.FormView;

public class TreeView extends Control {

    /** The state of the tree on the screen. */
    public static class TreeState {

        private Map<String, Object> focusNode;
        private final List<String> checkedNodeIds = new ArrayList<>();

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }

        public String getFocusNodeId() {
            return focusNode == null ? null : (String) focusNode.get("id");
        }

        public List<String> getCheckedNodeIds() {
            return checkedNodeIds;
        }
    }

    private final TreeState treeState = new TreeState();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private boolean multi;

    public TreeState getTreeState() {
        return treeState;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void addNode(TreeNode node) {
        record("tree", "node", JSON.toJSON(node));
    }

    public void updateNode(TreeNode node) {
        record("tree", "node", JSON.toJSON(node));
    }

    public void showNode(String nodeId) {
        record("showNode", "id", nodeId);
    }

    public void focusNode(TreeNode node) {
        focus(node.getParentid(), node.getId());
        record("focusNode", "id", node.getId());
    }

    /** Clicks a node from the code, as a person would. */
    public void treeNodeClick(String parentId, String nodeId) {
        nodeClick(parentId, nodeId, false);
    }

    /** A person clicked (or double clicked) the node: it takes the focus and the listeners hear it. */
    public void nodeClick(String parentId, String nodeId, boolean doubleClick) {
        focus(parentId, nodeId);
        TreeNodeEvent event = new TreeNodeEvent(this, parentId, nodeId);
        clickListeners.forEach(listener -> {
            if (doubleClick) {
                listener.treeNodeDoubleClick(event);
            } else {
                listener.treeNodeClick(event);
            }
        });
    }

    /** A person checked the nodes (a multiple pick tree) or unchecked them. */
    public void check(List<String> nodeIds, boolean checked) {
        for (String nodeId : nodeIds) {
            treeState.checkedNodeIds.remove(nodeId);
            if (checked && multi) {
                treeState.checkedNodeIds.add(nodeId);
            }
            checkListeners.forEach(listener -> listener.treeNodeCheck(new TreeNodeCheckEvent(this, nodeId, checked)));
        }
    }

    private void focus(String parentId, String nodeId) {
        treeState.focusNode = new HashMap<>();
        treeState.focusNode.put("id", nodeId);
        treeState.focusNode.put("parentid", parentId);
    }

    private void record(String type, Object... namesAndValues) {
        Object[] values = new Object[namesAndValues.length + 2];
        values[0] = "key";
        values[1] = getKey();
        System.arraycopy(namesAndValues, 0, values, 2, namesAndValues.length);
        ((FormView) getView()).record(type, values);
    }
}
