/*
 * Dialog shown when an order is pushed. It puts the text from the "message" custom parameter into
 * the labelap label. The "enter" operation returns the string "enter" to the parent and closes the
 * dialog; other operations keep their default behaviour.
 */
package kd.scm.pbd.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 订单推单时消息提示
 */
public class PbdOrderPushCmfPlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

		String message = (String) customParams.get("message");
		// 提示文字赋值
		if (StringUtils.isNotEmpty(message)) {
			Label label = (Label) this.getView().getControl("labelap");
			label.setText(message);
		}
	}

	/**
	 * 按钮的逻辑：确定、关闭、
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {

		super.beforeDoOperation(args);

		AbstractOperate formOperate = (AbstractOperate) args.getSource();
		String opKey = formOperate.getOperateKey();

		// The parent only gets "enter" back, so it must check for that exact string to know the
		// user confirmed.
		if (StringUtils.equals("enter", opKey)) {
			getView().returnDataToParent("enter");
			getView().close();
		}
	}
}
