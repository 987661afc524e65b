/*
 * Fills a success notice with a title label and a content field taken from the 'title' and
 * 'content' show parameters, and falls back to localized default texts when either parameter is
 * absent.
 */
package kd.scm.pbd.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 成功提示界面插件
 */
public class PbdSucceedTipsPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Label label = (Label)this.getControl("title");
        // getOrDefault uses the default only when the key is missing, not when the key is present
        // with an empty value.
        label.setText(customParams.getOrDefault("title", ResManager.loadKDString("收货成功", "PbdSucceedTipsPlugin_0",
                "scm-pbd-formplugin", new Object[0])).toString());
        getModel().setValue("content", customParams.getOrDefault("content", ResManager.loadKDString(
                "收货单号：CGSH-190912-000002", "PbdSucceedTipsPlugin_1",
                "scm-pbd-formplugin", new Object[0])).toString());
    }
}
