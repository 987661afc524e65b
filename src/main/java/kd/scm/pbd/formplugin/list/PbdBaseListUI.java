/*
 * Stops a list from opening when the current user has no feature license for it. Before the list
 * opens, the plugin picks an application id from the list's app. "mcm" has its own id, and "pds",
 * "tnd" and "src" share one. Any other app, or none, keeps the default id.
 */
package kd.scm.pbd.formplugin.list;

import kd.bos.context.RequestContext;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.scm.common.util.FeatureCheckUtil;

public class PbdBaseListUI extends AbstractListPlugin {

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		ListShowParameter fs = (ListShowParameter) e.getSource();
		// 根据app设置appid
		String app = fs.getAppId();
		String entityName = fs.getBillFormId();
		String appid = "181/2AWNX/C6";
		if ("mcm".equals(app)) {
			appid = "32WSHW0OE+O7";
		} else if ("pds".equals(app) || "tnd".equals(app) || "src".equals(app)) {
			appid = "0DUM2+6E41IA";
		}
		// 第三个参数是RequestContext.get().getCurrUserId()，第四个参数是控制版本，填写3.0即可
		LicenseCheckResult checkResult = FeatureCheckUtil.checkFeatureByVersion(appid, entityName,
				RequestContext.get().getCurrUserId(), "3.0");
		// A null result lets the list open. A denial cancels the open and passes on the check's
		// message and its replacement form parameters.
		if (checkResult != null && !checkResult.getHasLicense()) {
			e.setCancel(true);
			e.setCancelMessage(checkResult.getMsg());
			e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
		}
	}

}
