/*
 * Blocks opening the list when the current user has no feature license. The application id depends
 * on the list's app. "mcm" gets one id, "pds", "tnd" and "src" share another, and every other app
 * uses the default.
 */
package kd.scm.pbd.formplugin.list;

import kd.bos.context.RequestContext;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.scm.common.util.FeatureCheckUtil;

public class PbdCheckItemList extends AbstractListPlugin {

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
		// The list opens unless a non-null result reports no license. In that case the open is
		// cancelled with the result's message and replacement form.
		if (checkResult != null && !checkResult.getHasLicense()) {
			e.setCancel(true);
			e.setCancelMessage(checkResult.getMsg());
			e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
		}
	}
}
