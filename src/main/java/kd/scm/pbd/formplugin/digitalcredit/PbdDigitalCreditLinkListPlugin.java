/*
 * Guards and drives the open and stop actions on the credit-link list. beforeDoOperation runs
 * validData, which allows one distinct record per action and checks its open status. For open,
 * validData also makes sure a data source exists and passes a connection test, and
 * beforeDoOperation then rejects organization conflicts. After a successful operation,
 * afterDoOperation only shows forms. For open, a needs-to-know form appears, and when it closes
 * with return data, closedCallBack imports a schema zip and calls PbdDigitalCreditLinkUtils.open.
 * For stop, a confirmation appears, and a Yes answer in confirmCallBack calls
 * PbdDigitalCreditLinkUtils.stop.
 */
package kd.scm.pbd.formplugin.digitalcredit;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.helper.apiconnector.api.util.Parser;
import kd.scm.common.util.BillFormUtil;
import kd.scm.pbd.business.IscSchemaImUtils;
import kd.scm.pbd.common.enums.DigitalCreditOpenStatusEnum;
import kd.scm.pbd.formplugin.util.PbdDigitalCreditLinkUtils;

/**
 * 数字化征信连接配置列表插件
 */
public class PbdDigitalCreditLinkListPlugin extends AbstractListPlugin {
    private static Log log = LogFactory.getLog(PbdDigitalCreditLinkListPlugin.class);
    /**
     * Action id that ties the needs-to-know form, opened after a successful open, to the branch in
     * closedCallBack that finishes the open.
     */
    private static final String PBD_NEEDS_TO_KNOW = "PBD_NEEDS_TO_KNOW";
    /**
     * Callback id given to showConfirm after a successful stop; confirmCallBack compares against
     * this same constant, so only those two uses need to agree.
     */
    private static final String STOP_CONFIRM = "STOP_COMFIRM";  //停用确认
    /**
     * Entry collection of usage organizations, read from the loaded link for the conflict check.
     */
    private static final String ORGENTITY = "orgentity";    //使用组织

    /**
     * 操作前
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection listcoll = args.getListSelectedData();
        String key = ((AbstractOperate) args.getSource()).getOperateKey();

        // An empty operate key cancels outright, before any validation or message.
        if (key.isEmpty()) {
            args.setCancel(true);
            return;
        }

        // When validData returns false it has already cancelled the event and shown any tip, so
        // nothing more is needed here.
        if (!validData(args, key)) {
            return;
        }

        switch (key) {
            case "open":
                // Reloads full records by primary key; validData has already limited the selection
                // to one distinct key, so only the first loaded record is checked.
                Object[] primaryKeyValues = listcoll.getPrimaryKeyValues();
                DynamicObject[] dataEntitys = BusinessDataServiceHelper.load(primaryKeyValues, EntityMetadataCache.getDataEntityType("pbd_credit_link"));
                // 无开通数据则取消
                if (dataEntitys == null || dataEntitys.length == 0) {
                    args.setCancel(true);
                    return;
                }
                //判断组织控制
                DynamicObject dataEntity = dataEntitys[0];
                DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection(ORGENTITY);
                // validOrg gets the record's own usage-organization entries and a null third
                // argument; a false result refuses the open, with the platform name filling the
                // message placeholder.
                boolean valid = PbdDigitalCreditLinkUtils.validOrg(dataEntity, entryEntity, null);//判断组织冲突
                DynamicObject platform = dataEntity.getDynamicObject("platform");
                String platformName = platform.getString("name");
                if (!valid) {
                    this.getView().showTipNotification(ResManager.loadResFormat(ResManager.loadKDString("该组织或下级组织已关联了%1的配置方案，不允许重复。", "PbdDigitalCreditLinkListPlugin_12", "scm-pbd-formplugin", new Object[0]), "PbdDigitalCreditLinkPlugin_5", "scm-pbd-formplugin", new Object[]{platformName}));
                    args.setCancel(true);
                    return;
                }
                break;
            // Stop needs no checks beyond validData's single-selection and status rules.
            case "stop":
                break;
        }
    }

    /**
     * 操作后
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // A missing or failed result returns early, so a cancelled or failed operation never
        // reaches the prompts below.
        super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        if (null == result || !result.isSuccess()) {
            return;
        }

        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        if (key.isEmpty()) {
            return;
        }

        IFormView view = this.getView();

        switch (key) {
            case "open":
                //需要知晓
                DynamicObject selectData = BillFormUtil.getSelectData(view, "pbd_credit_link");
                PbdDigitalCreditLinkUtils.showNeedsToknow(view, selectData, new CloseCallBack(this, PBD_NEEDS_TO_KNOW));
                break;
            case "stop":
                // The stop itself is deferred to confirmCallBack; this branch only asks for
                // confirmation, with the platform name in the text.
                DynamicObject selectedLink = BillFormUtil.getSelectData(view, "pbd_credit_link");
                DynamicObject platform = selectedLink.getDynamicObject("platform");
                String name = platform.getString("name");
                this.getView().showConfirm(ResManager.loadResFormat(ResManager.loadKDString("与%1的连接正在运行中，停用后则无法调用第三方数据，确认要停用吗？", "PbdDigitalCreditLinkListPlugin_13", "scm-pbd-formplugin", new Object[0]), "PbdDigitalCreditLinkListPlugin_5", "scm-pbd-formplugin", new Object[]{name}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(STOP_CONFIRM));
                break;
        }

        // Refreshes the list after either branch.
        view.updateView();
    }


    /**
     * MessageBox 的回调函数
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // 停用确认
        IFormView view = getView();
        // Stops the link only for the STOP_CONFIRM callback with a result equal to Yes; any other
        // answer leaves the link unchanged.
        if (STOP_CONFIRM.equals(callBackId) && event.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            DynamicObject dataEntity = BillFormUtil.getSelectData(view, "pbd_credit_link");
            PbdDigitalCreditLinkUtils.stop(view, dataEntity);
        }
    }

    /**
     * 操作数据校验
     */
    private boolean validData(BeforeDoOperationEventArgs e, String tbType) {
        // Starts true; each failing rule sets it through setCancel, which also cancels the event,
        // and returns at once, so the first failing rule wins.
        boolean flag = true;
        ListSelectedRowCollection listSelectedData = e.getListSelectedData();
        IFormView view = this.getView();
        // 收集选中数据主键并去重
        Set<Long> set = new HashSet<Long>(8);
        // Rows for the same record collapse into one key, so a link selected on two rows still
        // counts once.
        for (ListSelectedRow row : listSelectedData) {
            Long primaryKeyValue = (Long) row.getPrimaryKeyValue();
            set.add(primaryKeyValue);
        }
        // 开通停用禁止多选
        if (set.size() > 1) {
            // Only open and stop are limited to one record; any other operate key with several
            // selections falls through and returns true.
            if ("open".equals(tbType)) {
                view.showTipNotification(ResManager.loadKDString("开通操作只允许开通一条。", "PbdDigitalCreditLinkListPlugin_2", "scm-pbd-formplugin", new Object[0]));
                flag = setCancel(e);
                return flag;
            } else if ("stop".equals(tbType)) {
                view.showTipNotification(ResManager.loadKDString("停用操作只允许停用一条。", "PbdDigitalCreditLinkListPlugin_1", "scm-pbd-formplugin", new Object[0]));
                flag = setCancel(e);
                return flag;
            }
        } else {
            // With at most one distinct key, the open and stop branches read the current selection
            // and cancel silently when there is none.
            if ("open".equals(tbType)) {
                DynamicObject dataEntity = BillFormUtil.getSelectData(view, "pbd_credit_link");
                if (dataEntity == null) {
                    flag = setCancel(e);
                    return flag;
                }
                //状态校验，运行中状态不允许开通
                String openstatus = dataEntity.getString("openstatus");
                // Open is refused when the status already equals OPENSTATUS_2, the only status the
                // stop branch accepts.
                if (openstatus.equals(DigitalCreditOpenStatusEnum.OPENSTATUS_2.getVal())) {
                    view.showTipNotification(ResManager.loadKDString("仅支持开通状态为待开通和停用的方案。", "PbdDigitalCreditLinkListPlugin_14", "scm-pbd-formplugin", new Object[0]));
                    flag = setCancel(e);
                    return flag;
                }

                //数据源
                Object syssource = dataEntity.get("syssource");
                // For platform number KD_KingdeeCloud with no data source, a non-strict save runs
                // on this record and the selection is reread; a failed save throws with its
                // message instead of cancelling.
                Object platformNumber=dataEntity.getString("platform.number");
                // 金蝶云平台无数据源时先保存以生成数据源
                if(null==syssource&&"KD_KingdeeCloud".equals(platformNumber)){
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("isStrict", "false");//非严格校验
                    OperationResult opRet = OperationServiceHelper.executeOperate("save", "pbd_credit_link", new Object[]{dataEntity.getLong("id")}, operateOption);
                    if(!opRet.isSuccess()){
                        throw new KDBizException(opRet.getMessage());
                    }
                    dataEntity = BillFormUtil.getSelectData(view, "pbd_credit_link");
                    syssource = dataEntity.get("syssource");
                }
                // Any other platform without a data source, or a save that still produced none,
                // ends here with a tip to save first.
                if (!(syssource instanceof DynamicObject)) {
                    view.showTipNotification(ResManager.loadKDString("请先保存数据，生成数据源。", "PbdDigitalCreditLinkListPlugin_6", "scm-pbd-formplugin", new Object[0]));
                    flag = setCancel(e);
                    return flag;
                }
                // Runs on every open that gets this far, for any platform, before the connection
                // test.
                PbdDigitalCreditLinkUtils.updateKingdeeAccount(dataEntity);
                DynamicObject dataSource = (DynamicObject) syssource;
                String number = dataSource.getString("number");
                // The integration service tests the data source by its number; a success value
                // that Parser.toBoolean does not read as true refuses the open.
                Map<String, Object> result = (Map) DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService", "testConnection", new Object[]{number});
                //验证是否可以正常连接
                if (!Parser.toBoolean(result.get("success"))) {
                    DynamicObject dblink = dataSource.getDynamicObject("dblink");
                    // The server address in the tip stays empty when the data source has no
                    // database link.
                    String server_ip = "";
                    if (dblink != null) {
                        DynamicObject dblinkSingle = BusinessDataServiceHelper.loadSingleFromCache(dblink.getPkValue(), "isc_database_link");
                        server_ip = dblinkSingle.getString("server_ip");//服务器地址
                    }
                    view.showTipNotification(ResManager.loadResFormat(ResManager.loadKDString("无法访问域名：{0},请检查集成云-连接配置中“金蝶云平台”是否连接正常。", "PbdDigitalCreditLinkListPlugin_15", "scm-pbd-formplugin", new Object[0]), "PbdDigitalCreditLinkListPlugin_15", "scm-pbd-formplugin", new Object[]{server_ip}));
                    flag = setCancel(e);
                    return flag;
                }
            } else if ("stop".equals(tbType)) {
                DynamicObject dataEntity = BillFormUtil.getSelectData(view, "pbd_credit_link");
                if (dataEntity == null) {
                    flag = setCancel(e);
                    return flag;
                }
                //状态校验不是运行中状态不允许操作
                String openstatus = dataEntity.getString("openstatus");
                // Stop is allowed only from OPENSTATUS_2, the status open refuses.
                if (!openstatus.equals(DigitalCreditOpenStatusEnum.OPENSTATUS_2.getVal())) {
                    view.showTipNotification(ResManager.loadKDString("仅支持停用运行中的数据。", "PbdDigitalCreditLinkListPlugin_11", "scm-pbd-formplugin", new Object[0]));
                    flag = setCancel(e);
                    return flag;
                }
            }
        }
        return flag;
    }

    /**
     * 取消操作
     */
    private boolean setCancel(BeforeDoOperationEventArgs e) {
        // Cancels and returns false, so callers can assign and return the result in one step.
        e.setCancel(true);
        return false;
    }

    /**
     * 提示表单回调函数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        // A null return means the form closed without data, so the open is not carried out.
        if (returnData == null) {
            return;
        }
        String actionId = e.getActionId();
        switch (actionId) {
            case PBD_NEEDS_TO_KNOW:
                IFormView view = this.getView();
                DynamicObject selectData = BillFormUtil.getSelectData(view, "pbd_credit_link");
                // 导入集成对象数据
                String filePath = "TYC.zip";
                try {
                    DynamicObject platform = selectData.getDynamicObject("platform");
                    if (platform != null) {
                        String number = platform.getString("number");
                        filePath = number + ".zip";
                    }
                    IscSchemaImUtils util = new IscSchemaImUtils();
                    util.decompressionFileAndImport(filePath);
                } catch (Exception ex) {
                    // Import failures are only logged, so the open below still runs when the
                    // schema import fails.
                    log.error("上传集成对象失败", ex);
                }
                PbdDigitalCreditLinkUtils.open(view, selectData);
                break;
            default:
                break;
        }
    }


    /**
     * The license gate applies only when modeType is neither 2 nor 4 and the version string
     * compares at or above "8.0" ignoring case. PRO_SRMRISK is checked first, and PRO_SC only if
     * that check fails. If PRO_SC then passes, checkResult holds a licensed result and the form
     * opens. If both fail, both messages are joined, the open is cancelled, and the PRO_SC
     * result's cancel form is shown with the joined text as cancelmessage.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String productVersion = LicenseServiceHelper.getProductVersion();
        LicenseCheckResult checkResult = null;
        StringBuilder msg = new StringBuilder(64);
        int modeType = LicenseServiceHelper.getModeType();
        boolean isxk = modeType == 2 || modeType == 4;
        if (!isxk && productVersion.compareToIgnoreCase("8.0") >= 0) {
            checkResult = LicenseServiceHelper.checkPerformGroup("PRO_SRMRISK");// 风险预警
            // A null result skips the fallback and lets the form open.
            if (checkResult != null && !checkResult.getHasLicense()) {
                msg.append(checkResult.getMsg());
                checkResult = LicenseServiceHelper.checkPerformGroup("PRO_SC");
                if (checkResult != null && !checkResult.getHasLicense()) {
                    msg.append(checkResult.getMsg());
                }
            }
        }
        // checkResult stays null when the mode or version conditions skip the checks, which also
        // lets the form open.
        if (checkResult != null && !checkResult.getHasLicense()) {
            e.setCancel(true);
            e.setCancelMessage(msg.toString());
            FormShowParameter parameter = FormShowParameter.fromJsonString(checkResult.getCancelFormShowParameter());
            parameter.setCustomParam("cancelmessage", msg.toString());
            e.setCancelFormShowParameter(parameter.toString());
        }
    }
}
