/*
 * Shows a cost model's spreadsheet in the spreadap control, taking the model id from the billid
 * custom parameter. A saved layout is used only when the model's status is "C" and its JSON is
 * longer than 20 characters. In every other case a layout is generated from the model with
 * PbdCostModelSpreadService.createSpreadModel.
 */
package kd.scm.pbd.formplugin.costmodel;

import java.util.Base64;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pbd.business.PbdCostModelSpreadService;
import kd.scm.pbd.common.utils.GZIPUtils;

public class PbdShowSupCostQuotationPlugIn extends AbstractFormPlugin {
    public String getSpreadKey(){
        return "spreadap";
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        String json = "";
        DynamicObject costModel = null;
        // Defaults to "A", so without a loaded model the saved-layout branch cannot be taken.
        String status ="A";
        Long id = (Long) getView().getFormShowParameter().getCustomParam("billid");
        if(id != null && id.longValue() != 0l){
            // The id is written to pbdmodelid before loading, so it is set even if the load then
            // returns null.
            getModel().setValue("pbdmodelid",id);
            costModel = BusinessDataServiceHelper.loadSingleFromCache(id, "pbd_costmodel");
            if(costModel == null) return;
            json = costModel.getString("spreadjson_tag");
            status = costModel.getString("status");
        }
        if(StringUtils.isNotBlank(json) && json.length() > 20 && "C".equals(status)){
            IClientViewProxy view = getView().getService(IClientViewProxy.class);
            view.invokeControlMethod(getSpreadKey(), "setSpreadJson", new Object[] { json });
        }else{
            String modelJson = PbdCostModelSpreadService.createSpreadModel(costModel);
            // Generated JSON is gzip-compressed, Base64-encoded and prefixed with the text
            // "base64", then sent through the same setSpreadJson call as a saved layout.
            String spreadJson = Base64.getEncoder().encodeToString(GZIPUtils.compress(modelJson));
            spreadJson = "base64" + spreadJson;
            IClientViewProxy view = getView().getService(IClientViewProxy.class);
            view.invokeControlMethod(getSpreadKey(), "setSpreadJson", new Object[] { spreadJson });
        }
    }
}
