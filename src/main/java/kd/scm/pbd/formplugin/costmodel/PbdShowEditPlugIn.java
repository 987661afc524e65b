/*
 * Handles the showcostmodel operation by looking up the cost model whose number field is "1554"
 * and opening the pbd_supcostquotation form for it in a new main tab. The model's id goes into the
 * billid custom parameter, the key that PbdShowSupCostQuotationPlugIn reads.
 */
package kd.scm.pbd.formplugin.costmodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PbdShowEditPlugIn extends AbstractFormPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        //穿透主报价单
        if ("showcostmodel".equals(operateKey)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("pbd_supcostquotation");
            QFilter filter = new QFilter("number","=","1554");
            DynamicObjectCollection bills = QueryServiceHelper.query("pbd_costmodel","id",new QFilter[]{filter});
            // If no model has that number, no form opens and the operation is not cancelled.
            if(bills.size() > 0){
                parameter.setCustomParam("billid", bills.get(0).get("id"));
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(parameter);
            }

        }
    }

}
