/*
 * Tree list plugin for mall goods whose beforeDoOperation only delegates to
 * StandardTreeListPlugin.
 */
package kd.scm.pbd.formplugin.list;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.plugin.StandardTreeListPlugin;

public class PbdMallGoodsList  extends StandardTreeListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }


}
