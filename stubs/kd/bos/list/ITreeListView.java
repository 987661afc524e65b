/* Stand-in for the host platform's tree part of a tree list view. */
package kd.bos.list;

import kd.bos.mvc.list.TreeListModel;

public interface ITreeListView {

    TreeListModel getTreeModel();
}
