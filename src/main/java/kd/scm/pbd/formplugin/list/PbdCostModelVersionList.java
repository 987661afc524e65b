/*
 * Replaces the list's hyperlink action with opening the focused row's "pbd_costmodel" bill
 * read-only in a new main tab.
 */
package kd.scm.pbd.formplugin.list;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.scm.common.util.BillFormUtil;

public class PbdCostModelVersionList extends AbstractListPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling the event stops the default hyperlink handling, so only the form opened below
        // appears.
        args.setCancel(true);
        BillList grid = (BillList) args.getHyperLinkClickEvent().getSource();
        // The focused row's primary key is cast to a primitive long, so it must be a non-null
        // Long.
        long billId = (long) grid.getFocusRowPkId();
        this.getView()
                .showForm(BillFormUtil.assembleShowBillFormParam("pbd_costmodel", ShowType.MainNewTabPage,
                        OperationStatus.VIEW, billId, null, null));
    }
}
