/*
 * Guards the standard interface list in two places. Clicking New is cancelled with a tip until a
 * non-root category is chosen in the left tree. Opening the list is cancelled when the license
 * check below fails, and the platform's cancel form is then shown with the collected messages.
 */
package kd.scm.pbd.formplugin.apiconfig;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ITreeListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 标准接口列表插件
 */
public class PbdStandardApiListPlugin extends AbstractListPlugin {

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String operationKey = evt.getOperationKey();

		if ("new".equals(operationKey)) {
			ListView listView = (ListView) this.getView();
			ITreeListView treeListView = listView.getTreeListView(); // 树列表
			TreeListModel treeListModel = (TreeListModel) treeListView.getTreeModel();
			Object nodeid = treeListModel.getCurrentNodeId(); // 当前选中
			Object rootid = treeListModel.getRoot().getId(); // 初始root节点id
			// 如果未选择/选中root节点，提示。
			if (nodeid == null || nodeid.equals(rootid)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请在左树选择合适的接口分类，再新增。", "PbdStandardApiListPlugin_1", "scm-pbd-formplugin", new Object[0]));
				evt.setCancel(true);
			}
		}
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e){
		super.preOpenForm(e);
		String productVersion = LicenseServiceHelper.getProductVersion();
		LicenseCheckResult checkResult = null;
		StringBuilder msg = new StringBuilder(64);
		int modeType = LicenseServiceHelper.getModeType();
		// Mode types 2 and 4 skip the license check entirely, as do product versions below 8.0.
		boolean isxk = modeType == 2 || modeType == 4;
		// The version is compared as a string, ignoring case, one character at a time, so "8.0"
		// and "8.5" pass while "7.9" does not.
		if (!isxk && productVersion.compareToIgnoreCase("8.0") >= 0) {
			//云风险
			checkResult = LicenseServiceHelper.checkPerformGroup("PRO_SRMRISK");
			if (null != checkResult && !checkResult.getHasLicense()) {
				msg.append(checkResult.getMsg());
				//供应商协同
				checkResult = LicenseServiceHelper.checkPerformGroup("PRO_SC");
				if (null != checkResult && !checkResult.getHasLicense()) {
					msg.append(checkResult.getMsg());
				}

			}
		}
		// checkResult here is the last check made, so its cancel form parameter is reused, with
		// the joined messages passed in as the cancelmessage custom parameter.
		if (null != checkResult && !checkResult.getHasLicense()) {
			e.setCancel(true);
			e.setCancelMessage(msg.toString());
			FormShowParameter parameter = FormShowParameter.fromJsonString(checkResult.getCancelFormShowParameter());
			parameter.setCustomParam("cancelmessage", msg.toString());
			e.setCancelFormShowParameter(parameter.toString());
		}

	}

}
