/*
 * Dialog plugin that shows address-match counts and lets the user ask the parent for the failed
 * items. On new data it copies sumCnt, successCnt and failCnt from the custom parameters into
 * three labels. A click on the findfailureitems label returns closeType=labelClick to the parent
 * and closes the dialog, so the parent can tell this close apart from others.
 */
package kd.scm.pbd.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class PbdEmalAddressMatchStatusEdit extends AbstractFormPlugin  implements ClickListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> params = parameter.getCustomParams();
        Label labelSum = (Label) this.getView().getControl("labelsum");
        Label labelSuccessCnt = (Label) this.getView().getControl("successcnt");
        Label labelFailCnt = (Label) this.getView().getControl("failcnt");
        // Each of the three keys must be present, since toString is called on its value.
        labelSum.setText(params.get("sumCnt").toString());
        labelSuccessCnt.setText(params.get("successCnt").toString());
        labelFailCnt.setText(params.get("failCnt").toString());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Label findFailureItemsLabel = (Label) this.getView().getControl("findfailureitems");
        // The findfailureitems label is the click source registered here.
        findFailureItemsLabel.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The parent reads closeType to detect that the close came from the label click.
        Map<String,Object> returnData = new HashMap<>();
        returnData.put("closeType","labelClick");
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }
}
