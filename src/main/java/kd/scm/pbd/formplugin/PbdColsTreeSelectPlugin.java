/*
 * Shows a field tree parsed from the JSON in SelectParams and returns the chosen fields to the
 * opening form. In multi mode the user ticks nodes and the filter panel is hidden; in single mode
 * the focused node is used. On ok the selected ids are looked up in a freshly parsed tree and
 * returned as a JSON array of id/text objects. The tree is parsed again from the JSON on bind, on
 * OK and on every search rather than kept. Search state lives in the page cache, keyed by page id,
 * so repeated Enter presses step through matches.
 */
package kd.scm.pbd.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.scm.pbd.common.utils.SelectParams;

public class PbdColsTreeSelectPlugin extends AbstractFormPlugin implements TreeNodeClickListener,
        TreeNodeCheckListener, SearchEnterListener
{

    /**
     * Page cache key that treeNodeClick fills with the last clicked node id in single mode.
     */
    private static final String CACHE_selected_node_ids = "selectedNodeIds";

    private static final String BT_cancel = "cancel";
    private static final String BT_ok = "ok";

    private static final String C_tree = "tree";
    private static final String C_search = "search";
    private static final String AP_filter = "filterap";

    /**
     * Filled lazily by getParams from the form's custom parameters.
     */
    private SelectParams params;

    private SelectParams getParams()
    {
        // Built once per plugin instance on first use; later calls reuse the same object.
        if (this.params == null)
        {
            this.params = new SelectParams();
            this.params.fillByFormShowParameter(getView().getFormShowParameter().getCustomParams());
        }
        return params;
    }

    @Override
    public void afterBindData(EventObject e)
    {
        super.afterBindData(e);

        bindTree();
    }

    /**
     * Multi mode turns on tree checkboxes and disables and hides the filter panel; single mode
     * keeps that panel enabled and visible.
     */
    private void bindTree()
    {
        TreeNode rootNode = parseTree();
        TreeView tree = (TreeView) this.getView().getControl(C_tree);
        tree.addNode(rootNode);
        // 如果多选 不显示筛选
        boolean isMulti = this.getParams().isMulti();
        tree.setMulti(isMulti);
        this.getView().setEnable((!isMulti), AP_filter);
        this.getView().setVisible((!isMulti), AP_filter);
    }

    private static String getMsgColsTreeSelectNotObj()
    {
        return ResManager.loadKDString("没有指定实体对象。", "PbdColsTreeSelect_0", "scm-pbd-formplugin", new Object[0]);
    }

    private static String getMsgColsTreeSelectFieldFail()
    {
        return ResManager.loadKDString("字段树解析失败。", "PbdColsTreeSelect_1", "scm-pbd-formplugin", new Object[0]);
    }

    /**
     * Returns a placeholder root with id "0" and a message text when the JSON is blank or fails to
     * parse; getReturnInfo skips id "0", so a placeholder is never returned to the parent.
     */
    private TreeNode parseTree()
    {
        String treeStr = getParams().getJsonTree();
        if (StringUtils.isBlank(treeStr))
        { return new TreeNode("", "0", getMsgColsTreeSelectNotObj()); }
        TreeNode rootNode = null;
        try
        {
            rootNode = SerializationUtils.fromJsonString(treeStr, TreeNode.class);
        }
        catch (Exception e)
        {
            rootNode = new TreeNode("", "0", getMsgColsTreeSelectFieldFail());
            Log log = LogFactory.getLog(PbdColsTreeSelectPlugin.class);
            // The whole JSON string is logged with the exception to show what failed to parse.
            log.error(String.format("字段树解析失败:jsonTree[%s]", treeStr), e);
        }

        return rootNode;

    }

    /**
     * 分发事件
     */
    @Override
    public void click(EventObject evt)
    {
        super.click(evt);

        String key = ((Control) evt.getSource()).getKey();
        // Any key other than ok or cancel falls through and does nothing.
        switch (key) {
            case BT_ok:
                clickOK(evt);
                break;
            case BT_cancel:
                clickCancel(evt);
                break;
            default:
                break;
        }
    }

    private void clickCancel(EventObject evt)
    {
        // Closes without calling returnDataToParent.
        this.getView().close();
    }

    private void clickOK(EventObject evt)
    {
        List<String> ids = getSelectedNodeId();

        // The array may be empty, so the parent can receive "[]".
        JSONArray returnInfo = getReturnInfo(ids);
        this.getView().returnDataToParent(returnInfo.toJSONString());
        this.getView().close();
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e)
    {
        // In multi mode clicks are ignored, because the selection comes from the checked nodes.
        if (getParams().isMulti())
        { return; }
        String currNodeId = (String) e.getNodeId();
        if (StringUtils.isBlank(currNodeId))
        {
            // A blank node id is stored as an empty string.
            currNodeId = "";
        }
        getPageCache().put(CACHE_selected_node_ids, currNodeId);
    }

    /**
     * Left empty; checked ids are read from the tree state when OK is clicked.
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent e)
    {

    }

    private List<String> getSelectedNodeId()
    {
        TreeView tree = (TreeView) this.getControl(C_tree);
        final TreeView.TreeState treeState = tree.getTreeState();
        // Multi mode returns every checked id; single mode returns a one-element list holding the
        // focused node id.
        if (getParams().isMulti())
        {
            return treeState.getCheckedNodeIds();
        }

        List<String> ids = new ArrayList<>();
        String nodeId = treeState.getFocusNodeId();
        ids.add(nodeId);

        return ids;
    }

    private JSONArray getReturnInfo(List<String> ids)
    {
        JSONArray infos = new JSONArray();
        if (ids == null)
        { return infos; }
        // The tree is parsed again so each id can be matched to its node text; ids with no
        // matching node are dropped.
        TreeNode tree = parseTree();
        TreeNode node = null;
        for (String id : ids)
        {
            if ("0".equals(id))
            {
                continue;
            }
            node = tree.getTreeNode(id, 6);
            if (node != null)
            {
                JSONObject info = new JSONObject(2);
                info.put("id", node.getId());
                info.put("text", node.getText());
                infos.add(info);
            }
        }
        return infos;
    }

    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);

        addClickListeners(BT_cancel, BT_ok);

        // Enter in the search box calls search on this plugin.
        Search search = (Search) this.getControl(C_search);
        search.addEnterListener(this);

        TreeView tree = (TreeView) this.getControl(C_tree);
        // Node clicks and checks are both routed to this plugin.
        tree.addTreeNodeClickListener(this);
        tree.addTreeNodeCheckListener(this);

    }

    private static String getMsgColsTreeSelectComplete()
    {
        return ResManager.loadKDString("已完成搜索。", "PbdColsTreeSelect_3", "scm-pbd-formplugin", new Object[0]);
    }

    /**
     * Steps through matches on each Enter. For example, text "name" with 3 matches caches the list
     * and index 0; the press shows match 0 and stores 1. Later presses with the same text show
     * match 1, then match 2, with the index reaching 3. At index 3, equal to the size, a tip says
     * the search is complete and the index resets to 0, so the next press starts again.
     */
    @Override
    public void search(SearchEnterEvent e)
    {
        String searchText = e.getText();
        TreeNode rootNode = parseTree();
        List<TreeNode> treeNodes = null;
        IPageCache pageCache = getPageCache();

        // Keys are prefixed with the page id, so each open page keeps its own search state.
        String pageId = this.getView().getPageId();
        String searchNodesCacheKey = pageId + "_searchNodes";
        String matchNodesCacheKey = pageId + "_matchNodes";
        String searchIndexCacheKey = pageId + "_searchIndex";
        String searchTextCacheKey = pageId + "_searchText";
        // The same text again goes on through the matches it found; a new text searches afresh.
        if (StringUtils.equals(searchText, pageCache.get(searchTextCacheKey)))
        {
            treeNodes = SerializationUtils.fromJsonStringToList(pageCache.get(searchNodesCacheKey), TreeNode.class);
        }
        if (treeNodes == null || treeNodes.isEmpty())
        {
            // A fresh search writes the text, the match list and index 0. If there are no matches,
            // nothing is focused, and the next press with the same text searches again.
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, 16);
            pageCache.put(searchTextCacheKey, searchText);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
        }
        if (treeNodes != null && !treeNodes.isEmpty())
        {
            TreeView treeView = (TreeView) this.getView().getControl(C_tree);
            if (StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey)))
            {

                int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                // Once the index reaches the match count, this branch stops advancing and the else
                // branch resets it.
                if (indexCache < treeNodes.size())
                {
                    // Clicks the match, expands its parent so it is visible, then moves focus to
                    // it.
                    treeView.treeNodeClick(treeNodes.get(indexCache).getParentid(), treeNodes.get(indexCache).getId());
                    treeView.showNode(treeNodes.get(indexCache).getParentid());
                    treeView.focusNode(treeNodes.get(indexCache));
                    indexCache++;
                    pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
                }
                else
                {
                    this.getView().showTipNotification(getMsgColsTreeSelectComplete());
                    pageCache.put(searchIndexCacheKey, String.valueOf(0));
                }
            }
            else
            {
                // Without a stored index, the first match is shown and the index is stored as 0.
                treeView.treeNodeClick(treeNodes.get(0).getParentid(), treeNodes.get(0).getId());
                treeView.showNode(treeNodes.get(0).getParentid());
                treeView.focusNode(treeNodes.get(0));
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
            }
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        }
    }

}
