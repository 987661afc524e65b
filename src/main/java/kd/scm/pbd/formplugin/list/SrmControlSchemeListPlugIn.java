/*
 * A tree list plugin that blocks the "new" action when no tree node is selected or the root is
 * selected. It also hides the new, edit and delete buttons on the tree toolbar.
 */
package kd.scm.pbd.formplugin.list;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;

/**
 * 控制要素树结构列表插件
 */
public class SrmControlSchemeListPlugIn extends AbstractTreeListPlugin {
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String operationKey = evt.getOperationKey();
        if ("new".equals(operationKey)) {
            // The casts expect the view to be a ListView whose tree model is a TreeListModel; any
            // other type throws ClassCastException.
            ListView listView = (ListView)getView();
            ITreeListView treeListView = listView.getTreeListView();
            TreeListModel treeListModel = (TreeListModel) treeListView.getTreeModel();
            Object nodeid = treeListModel.getCurrentNodeId();
            Object rootid = treeListModel.getRoot().getId();
            // A null node id means nothing is selected. Only that case and the root node are
            // rejected here, and any other node, leaf or not, lets "new" proceed.
            if (nodeid == null || nodeid.equals(rootid)) {
                getView().showTipNotification(ResManager.loadKDString("请在左树选择合适的管控要素（叶节点），再新增资料。", "SrmControlSchemeListPlugIn_1", "scm-pbd-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        // 隐藏树结构工具栏的新增、修改、删除按钮
        this.getView().setVisible(false, new String[] { "btnnew" });
        this.getView().setVisible(false, new String[] { "btnedit" });
        this.getView().setVisible(false, new String[] { "btndel" });
    }
}
