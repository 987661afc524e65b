/*
 * Confirmation dialog for image upload. When hiddenLabel is missing or empty, it hides btnok and
 * shows a localized prompt saying the product already has images and asking whether to overwrite
 * them. Otherwise the dialog is left as designed. The "increase" and "cover" operations return
 * their own key to the parent and close, so the parent decides what to do from that string.
 */
package kd.scm.pbd.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 照片上传-图片校验弹窗
 */
public class PbdPicUploadCmfPlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		
		Object hiddenLabel = customParams.get("hiddenLabel");
		// Any non-empty hiddenLabel value, of any type, skips the whole block, so btnok stays
		// visible and the label keeps its designed text.
		if(ObjectUtils.isEmpty(hiddenLabel)) {
			//隐藏确定按钮
			getView().setVisible(Boolean.FALSE, "btnok");
			//提示文字赋值
			Label label = (Label)this.getControl("labelap");
			label.setText(ResManager.loadKDString("商品已存在图片，请确认是否覆盖更新？", "PbdPicUploadCmfPlugin_0", "scm-pbd-formplugin", new Object[0]));
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		
		super.beforeDoOperation(args);
		
		AbstractOperate formOperate = (AbstractOperate)args.getSource();
		String opKey = formOperate.getOperateKey();
		
		// Operations other than these two fall through to the default handling and leave the
		// dialog open.
		if(StringUtils.equals("increase", opKey) || StringUtils.equals("cover", opKey)) {
			getView().returnDataToParent(opKey);
			getView().close();
		}
	}
}
