/*
 * Checks the license before a list opens and cancels the open when the user is not licensed. The
 * application id comes from the list's app. "mcm" has one id, "pds", "tnd" and "src" share one,
 * and all others use the default.
 */
package kd.scm.pbd.formplugin.list;

import kd.bos.context.RequestContext;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.scm.common.util.FeatureCheckUtil;

public class PbdIndicatorList extends AbstractListPlugin {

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
		// The license check is run through checkSRMFeatureByVersion, for the list's form id, the
		// current user and version "3.0".
		LicenseCheckResult checkResult = FeatureCheckUtil.checkSRMFeatureByVersion(appid, entityName,
				RequestContext.get().getCurrUserId(), "3.0");
		// A null result does not block the list. A denial cancels it with the result's message and
		// replacement form.
		if (checkResult != null && !checkResult.getHasLicense()) {
			e.setCancel(true);
			e.setCancelMessage(checkResult.getMsg());
			e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
		}
	}

}
