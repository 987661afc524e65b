/* Stand-in for the host platform's base data form plug-in base. */
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;

public class AbstractBasePlugIn extends AbstractBillPlugIn {

    public void initImportData(InitImportDataEventArgs e) {
    }
}
