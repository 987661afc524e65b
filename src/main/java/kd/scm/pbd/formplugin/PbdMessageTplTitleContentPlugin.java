/*
 * On a new form, renames two tabs in the wf_msgcontent form metadata to localized labels, sends
 * the rebuilt controls to this view, and hides the isdesens field.
 */
package kd.scm.pbd.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.scm.common.util.MetaDataUtil;

/**
 * 修改消息模板中的一些固定tab标签名称
 */
public class PbdMessageTplTitleContentPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormMetadata formMetaData = MetaDataUtil.getFormMetaData("wf_msgcontent");
        //操作提示语
        ControlAp<?> msgContentTab = formMetaData.getItem("Zt8da1IbRs");
        // The tab is found by its metadata key, and the rename is skipped when that key is absent.
        if (msgContentTab != null){
            msgContentTab.setName(new LocaleString(ResManager.loadKDString("操作提示语", "PbdMessageTplTitleContentPlugin_0", "scm-pbd-formplugin")));
            // The renamed control is rebuilt and sent to the view by key so that the new label
            // appears on this form.
            this.getView().updateControlMetadata(msgContentTab.getKey(),msgContentTab.createControl());
        }
        //列表结果展示配置
        ControlAp<?> titleTab = formMetaData.getItem("2EwkPQeY50");
        if (titleTab != null){
            titleTab.setName(new LocaleString(ResManager.loadKDString("列表结果展示配置", "PbdMessageTplTitleContentPlugin_1", "scm-pbd-formplugin")));
            this.getView().updateControlMetadata(titleTab.getKey(),titleTab.createControl());
        }
        //是否脱敏隐藏
        this.getView().setVisible(false,"isdesens");

    }
}
