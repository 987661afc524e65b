/*
 * Part of the stand-in host: the view of a bill or base data form. Given a pkId it loads that record
 * from the store (afterLoadData, in the model's init mode: what the plug-ins set while loading tells
 * no change) instead of creating new data; save, submit and audit write the
 * data to the store, delete removes it.
 */
package kd.bos.mvc.bill;

import java.util.EventObject;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.IBillView;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView implements IBillView {

    private final Object pkId;

    public BillView(FormShowParameter parameter, Object pkId) {
        super(parameter);
        this.pkId = pkId;
    }

    @Override
    protected void loadData(JSONObject data) {
        if (pkId == null) {
            super.loadData(data);
            return;
        }
        model.setDataEntity(Store.get(parameter.getFormId(), pkId));
        model.beginInit();
        fire(plugin -> plugin.afterLoadData(new EventObject(this)));
        model.endInit();
    }

    @Override
    protected void doOperation(String operateKey, OperationResult result) {
        switch (operateKey) {
            case "save":
            case "submit":
            case "audit":
                result.getSuccessPkIds().add(Store.save(model.getDataEntity()));
                model.setDataChanged(false);
                break;
            case "copy":
                model.setDataEntity(model.getDataEntity().copy());
                model.getDataEntity().set("id", null);
                fire(plugin -> {
                    if (plugin instanceof AbstractBillPlugIn) {
                        ((AbstractBillPlugIn) plugin).afterCopyData(new EventObject(this));
                    }
                });
                break;
            case "delete":
                if (Store.delete(parameter.getFormId(), model.getDataEntity().getPkValue())) {
                    result.getSuccessPkIds().add(model.getDataEntity().getPkValue());
                }
                break;
            default:
                super.doOperation(operateKey, result);
        }
    }
}
