/*
 * Opens the quotation template form ("pbd_costquotationtmp") in a new main tab after a successful
 * "spreadreview" or "spreadset" operation on a cost model. Both paths require a saved model with
 * no unsaved edits and pass its id as "billid". Review opens a preview when a layout is already
 * stored; otherwise it behaves like set and lets the user edit. When the template form closes
 * under the "spreadset" callback, the returned spread JSON is written into "spreadjson_tag" and
 * the model is marked unchanged.
 */
package kd.scm.pbd.formplugin.costmodel;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

//报价前成本预估模型：的编辑界面
public class PbdCostModelSpreadEditPlugin extends AbstractFormPlugin {
 @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operate = ((AbstractOperate) e.getSource()).getOperateKey();

        IDataModel model = this.getModel();
        // If the operation failed or returned no result, no form is opened.
        if(e.getOperationResult() == null || !e.getOperationResult().isSuccess()){
            return;
        }
        switch (operate) {
            case "spreadreview":
                //点击查看模型
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("pbd_costquotationtmp");
                String isreview = "true";
                boolean ischanged = this.getModel().getDataChanged();
                //校验：
                //1、单据保存
                if(model.getValue("id")==null || 0L == Long.parseLong(model.getValue("id").toString()) || ischanged){
                    this.getView().showMessage(
                            ResManager.loadKDString("请先保存单据。", "PbdCostModelSpreadEditPlugin_0", "scm-pbd-formplugin", new Object[0]));
                    return;
                }
                parameter.setCustomParam("billid", this.getModel().getValue("id"));
                // A stored layout shorter than 5 characters counts as no layout. An empty string,
                // for example, sets isreview to "false", so the form opens for editing instead of
                // as a preview.
                if(model.getValue("spreadjson_tag")==null
                        || model.getValue("spreadjson_tag").toString().length()<5){
                    isreview = "false";
                }
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setCustomParam("isreview", isreview); //预览
                // "true" makes the template form show its test-calculation button.
                parameter.setCustomParam("showtestcal", "true");
                if("false".equals(isreview)){
                    // Only the editing open registers the callback, because only then can the
                    // template form save and send back new JSON.
                    parameter.setCloseCallBack(new CloseCallBack(this, "spreadset"));
                }
                this.getView().showForm(parameter);
                break;
            case "spreadset":
                //设置报价表模型的时候
                FormShowParameter templateParameter = new FormShowParameter();
                templateParameter.setFormId("pbd_costquotationtmp");
                boolean isDataChanged = this.getModel().getDataChanged();
                //保存检验
                if(model.getValue("id")==null || 0L == Long.parseLong(model.getValue("id").toString()) || isDataChanged){
                    this.getView().showMessage(
                            ResManager.loadKDString("请先保存单据。", "PbdCostModelSpreadEditPlugin_0", "scm-pbd-formplugin", new Object[0]));
                    return;
                }
                templateParameter.setCustomParam("billid", this.getModel().getValue("id"));
                templateParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // This uses the same "spreadset" callback id as the review path, so closedCallBack
                // handles both the same way.
                templateParameter.setCloseCallBack(new CloseCallBack(this, "spreadset"));
                this.getView().showForm(templateParameter);
                break;
            default:
                break;
        }
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionid = e.getActionId();
        switch (actionid) {
            case "spreadset":
                Object returnDataObj = e.getReturnData();
                // Closing the template form without saving returns no data, so the field keeps its
                // value.
                if(returnDataObj==null) return;
                String data = (String)returnDataObj;
                this.getModel().setValue("spreadjson_tag", data);
                // The template form has already saved this JSON to the model record, so the flag
                // is cleared. Otherwise the save checks above would block the next open.
                this.getModel().setDataChanged(false);
                break;
            default:
                break;
        }
    }
}
