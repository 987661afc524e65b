/*
 * Base card plugin whose create and operation hooks only delegate to the parent form plugin,
 * adding nothing of their own.
 */
package kd.scm.pbd.formplugin;

import java.util.EventObject;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractDataBindCardPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Runs after the parent's closing logic, so the opener always gets null back from this
        // card.
        getView().returnDataToParent(null);
    }
}
