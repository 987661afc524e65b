/* Stand-in for the host platform's tree list plug-in base. */
package kd.bos.list.plugin;

import java.util.EventObject;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {

    public void initTreeToolbar(EventObject e) {
    }
}
