/*
 * When a new cost-estimate bill is created, reads the source bill id and type passed in as custom
 * parameters, stores them on the new bill and loads the source bill. When the source is an inquiry
 * ("sou_inquiry"), each material entry becomes one row of the new bill's "entryentity" grid.
 */
package kd.scm.pbd.formplugin.costmodel;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

//生成新单据：报价前成本预估
public class PbdBillCostModelEdit extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        /**
         * 处理成本模型的新建逻辑：
         * 从source带入：
         * 1、单据头的数据
         * 2、单据体的数据
         */
        DynamicObject sourceBill = null;
        Long id = (Long) this.getView().getFormShowParameter().getCustomParam("billid");
        String billtype = (String) this.getView().getFormShowParameter().getCustomParam("billtype");
        // A missing or zero id skips both the source fields and the load, so the null check below
        // returns and leaves a plain empty bill.
        if(id != null && id!=0l) {
            //0、设置单据类型
            this.getModel().setValue("srcbillid", String.valueOf(id));
            this.getModel().setValue("srcbilltype", billtype);
            sourceBill = BusinessDataServiceHelper.loadSingle(id, billtype);
        }
        if(sourceBill==null) return;
        //不同单据带入不同的参数
        if("sou_inquiry".equals(billtype)){
            //1、带入物料
            DynamicObjectCollection materialentrys = sourceBill.getDynamicObjectCollection("materialentry");

            TableValueSetter vs = new TableValueSetter();
            int count = 0;
            // count is the target row index, so each entry's fields land in one new row; for
            // example, three material entries fill rows 0, 1 and 2.
            for(DynamicObject entry : materialentrys){
                vs.set("srcbillentryid", entry.getLong("id"), count);
                vs.set("materiel", entry.getDynamicObject("material"), count);
                vs.set("materiel_id", entry.getDynamicObject("material").getLong("id"), count);
                count++;
            }
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            // The rows are created in one batch between beginInit and endInit, and updateView then
            // pushes the filled grid to the client.
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", vs);
            model.endInit();
            this.getView().updateView();
        }
    }
}
