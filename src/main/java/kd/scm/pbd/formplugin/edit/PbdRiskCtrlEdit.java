/*
 * Hooks the bill form's bind, before-operation, after-operation and client-callback events; each
 * handler calls the base handler and then prints its own name to standard output, and none of them
 * changes form data.
 */
package kd.scm.pbd.formplugin.edit;

import java.util.EventObject;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class PbdRiskCtrlEdit extends AbstractFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        System.out.println("PbdRiskCtrlEdit.afterBindData");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        System.out.println("PbdRiskCtrlEdit.beforeDoOperation");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        System.out.println("PbdRiskCtrlEdit.afterDoOperation");
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        System.out.println("PbdRiskCtrlEdit.clientCallBack");
    }
}
