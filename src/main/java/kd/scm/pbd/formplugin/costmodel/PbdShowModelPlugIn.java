/*
 * When new form data is created, loads the cost model whose number field is "1554" and shows its
 * saved spreadsheet JSON in the spreadap control.
 */
package kd.scm.pbd.formplugin.costmodel;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PbdShowModelPlugIn extends AbstractFormPlugin {
    public String getSpreadKey(){
        return "spreadap";
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        String json = "";
        QFilter  filter = new QFilter("number","=","1554");
        // If no model matches, json stays empty and the control is left unchanged.
        DynamicObject costModel = BusinessDataServiceHelper.loadSingleFromCache("pbd_costmodel",new QFilter[]{filter});
        if(costModel != null){
            json = costModel.getString("spreadjson_tag");
        }
        // JSON of 20 characters or fewer counts as no layout and is skipped.
        if(StringUtils.isNotBlank(json) && json.length() > 20){
            IClientViewProxy view = getView().getService(IClientViewProxy.class);
            view.invokeControlMethod(getSpreadKey(), "setSpreadJson", new Object[] { json });
        }
    }
}
