/* Replacement for the maker's tree list plug-in base, which builds a list's left tree from its records (the host's tree list does that here). */
package kd.scm.common.parent;

import kd.bos.list.plugin.StandardTreeListPlugin;

public class TreeListBuildTreePlugin extends StandardTreeListPlugin {
}
