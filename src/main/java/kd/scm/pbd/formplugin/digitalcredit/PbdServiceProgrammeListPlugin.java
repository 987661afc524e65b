/*
 * Guards actions on the business programme list. beforeItemClick stops "new" unless a non-root
 * scene node is chosen in the left tree. beforeDoOperation runs validData, then passes the
 * distinct "ruleconfig" selections to PbdCreditPluginUtils.toServiceRule. Only "enable" is
 * validated: it allows one distinct record and needs checkLink to find each programme's linked
 * configuration in OPENSTATUS_2 and covering the programme's organizations. preOpenForm applies
 * the same license gate as the credit-link list.
 */
package kd.scm.pbd.formplugin.digitalcredit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ITreeListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.scm.pbd.common.enums.DigitalCreditOpenStatusEnum;
import kd.scm.pbd.formplugin.util.PbdCreditPluginUtils;

/**
 * 业务方案列表插件
 *
 */
public class PbdServiceProgrammeListPlugin extends AbstractListPlugin {

    /**
     * Callback id given to the service-rule form that ruleconfig opens.
     */
    private static final String PBD_SERVICE_RULE_CALLBACK = "PBD_SERVICE_RULE_CALLBACK"; //业务级规则弹框回调Id

    /**
     * Only the "new" item is checked; a null current node or the tree root cancels the click with
     * a tip.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt){
        String operationKey = evt.getOperationKey();
        if("new".equals(operationKey)) {
            ListView listView = ((ListView) this.getView());
            ITreeListView treeListView = listView.getTreeListView();
            TreeListModel treeListModel = (TreeListModel) treeListView.getTreeModel();
            Object nodeid = treeListModel.getCurrentNodeId();
            Object rootid = treeListModel.getRoot().getId();
            if (nodeid == null || nodeid.equals(rootid)) {
                this.getView().showTipNotification(ResManager.loadKDString("请在左树选择合适的业务场景，再新增。","PbdServiceProgrammeListPlugin_1","scm-pbd-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        // A false result means validData has already cancelled the event.
        if (!validData(args, key)) {
            return;
        }
        
        switch (key) {
            case "ruleconfig":
                ListSelectedRowCollection listcoll = args.getListSelectedData();
                CloseCallBack callback = new CloseCallBack(this,PBD_SERVICE_RULE_CALLBACK);
                // Keys are deduplicated before the rule form opens, so repeated rows pass each
                // programme once.
                Set<Object> billids = new HashSet<Object>(8);
                for(int i=0;i<listcoll.size();i++) {
                    billids.add(listcoll.get(i).getPrimaryKeyValue());
                }
                PbdCreditPluginUtils.toServiceRule(getView(),new ArrayList<>(billids),null,callback);
                break;
        }
    }
    /**
     * 操作数据校验
     */
    private boolean validData(BeforeDoOperationEventArgs e, String tbType){
    	boolean flag = true;
    	ListSelectedRowCollection listSelectedData = e.getListSelectedData();
    	//设置启用校验
    	if("enable".equals(tbType)){
    		// Every operate key other than enable passes unchecked with true.
    		Set<Long> set = new HashSet<Long>(8);
    		for (ListSelectedRow row : listSelectedData) {
    			Long primaryKeyValue = (Long) row.getPrimaryKeyValue();
    			set.add(primaryKeyValue);
    		}
    		// 启用禁止多选
    		IFormView view = this.getView();
    		// Several selections cancel here without returning, so checkLink still runs and its
    		// tip can follow this one.
    		if (set.size() > 1) {
    			view.showTipNotification(ResManager.loadKDString("启用操作只允许启用一条。","PbdServiceProgrammeListPlugin_2","scm-pbd-formplugin", new Object[0]));
    			e.setCancel(true);
    			flag = false;
    		}
    		//判断关联的连接配置是否运行中及适用组织是否匹配
    		Integer valid = checkLink(listSelectedData);
    		if(valid.intValue() != 0){
    			//0 成功，其他为校验失败
    			if( valid.intValue() == 2){
    				this.getView().showTipNotification(ResManager.loadKDString("请先配置运行中的连接配置。","PbdServiceProgrammeListPlugin_3","scm-pbd-formplugin", new Object[0]));
     		    }
    			else if( valid.intValue() == 3){
    				this.getView().showTipNotification(ResManager.loadKDString("连接配置不支持集团统一的业务方案。","PbdServiceProgrammeListPlugin_4","scm-pbd-formplugin", new Object[0]));
    			
   			    }
    			else if( valid.intValue() == 4){
    				this.getView().showTipNotification(ResManager.loadKDString("连接配置适用组织不包含业务方案适用组织。","PbdServiceProgrammeListPlugin_6","scm-pbd-formplugin", new Object[0]));
    			
   			    }
    			
    			e.setCancel(true);
    			flag = false;
    		}
        }
        return flag;
    	
    }

    /**
     * Returns the code of the first failing programme, in load order. It returns 1 when loading
     * gives null, and 2 when the link source is absent or not in OPENSTATUS_2. It returns 3 when
     * the programme is whole-group but the link is not. It returns 4 when a non-whole-group link
     * has no organizations or lacks one of the programme's. For example, link organizations {1, 2}
     * with programme organizations {2, 3} give 4, while programme organizations {2} pass.
     */
    private Integer checkLink(ListSelectedRowCollection listSelectedData){
        Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
        DynamicObject[] dataEntitys = BusinessDataServiceHelper.load(primaryKeyValues, EntityMetadataCache.getDataEntityType("pbd_service_programme"));
        if(dataEntitys == null){
            return 1;
        }
        for(DynamicObject dataEntity:dataEntitys) {
            DynamicObject source = dataEntity.getDynamicObject("link");
            DynamicObject linkSource = PbdCreditPluginUtils.getLinkSource(source);
            if (linkSource == null) {
                return 2;
            }
            String openstatus = linkSource.getString("openstatus");
            if (!DigitalCreditOpenStatusEnum.OPENSTATUS_2.getVal().equals(openstatus)) {
                return 2;
            }

            Boolean linkwholegroup = linkSource.getBoolean("wholegroup");
            Set<Long>entrySubordinateOrgsLink = PbdCreditPluginUtils.getProgrammeCompanyOrgIds(linkSource);
            Boolean wholegroup = dataEntity.getBoolean("wholegroup");
            if(!linkwholegroup && wholegroup){
                return 3;
            }
            // A whole-group link covers any programme, so the organization comparison is skipped.
            if(linkwholegroup){
                continue;
            }
            if(CollectionUtils.isEmpty(entrySubordinateOrgsLink)){
                return 4;
            }
            Set<Long>entrySubordinateOrgs = PbdCreditPluginUtils.getProgrammeCompanyOrgIds(dataEntity);
            // A programme with no organization ids passes the containment check.
            if(!CollectionUtils.isEmpty(entrySubordinateOrgs)){
                boolean flag = entrySubordinateOrgsLink.containsAll(entrySubordinateOrgs);
                if(!flag){
                    return 4;
                }
            }
        }
        return 0;
    }
    /**
     * PRO_SC is consulted only after PRO_SRMRISK fails. The form is cancelled only when both fail,
     * with both messages joined into the cancel text and passed as cancelmessage to the cancel
     * form.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String productVersion = LicenseServiceHelper.getProductVersion();
        LicenseCheckResult checkResult = null;
        StringBuilder msg = new StringBuilder(64);
        int modeType = LicenseServiceHelper.getModeType();
        boolean isxk = modeType == 2 || modeType == 4;
        // Checks run only when modeType is neither 2 nor 4 and the version string compares at or
        // above "8.0" ignoring case; otherwise checkResult stays null and the form opens.
        if (!isxk && productVersion.compareToIgnoreCase("8.0") >= 0) {
            checkResult = LicenseServiceHelper.checkPerformGroup("PRO_SRMRISK");// 风险预警
            if (checkResult != null && !checkResult.getHasLicense()) {
                msg.append(checkResult.getMsg());
                checkResult = LicenseServiceHelper.checkPerformGroup("PRO_SC");
                if (checkResult != null && !checkResult.getHasLicense()) {
                    msg.append(checkResult.getMsg());
                }
            }
        }
        if (checkResult != null && !checkResult.getHasLicense()) {
            e.setCancel(true);
            e.setCancelMessage(msg.toString());
            FormShowParameter parameter = FormShowParameter
                    .fromJsonString(checkResult.getCancelFormShowParameter());
            parameter.setCustomParam("cancelmessage", msg.toString());
            e.setCancelFormShowParameter(parameter.toString());
        }
    }
}
