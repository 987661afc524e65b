/*
 * Runs the list of supplier monitor bills (pbd_supplier_monitor). It clears the preset values of
 * the org filter columns and checks licences before the list opens. It stops the operations in
 * OPKEYS, and hyperlink clicks, when any selected bill belongs to an org other than the current
 * one. The risk-detail operation resolves the selected entry's supplier, checks that the current
 * org may see it, and opens the matching pbd_supplier_data bill. The change operation reopens the
 * one selected monitor bill in edit mode with the chosen entry keys passed along.
 */
package kd.scm.pbd.formplugin.digitalcredit;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.scm.common.util.BillFormUtil;

public class PbdSupplierMonitorListPlugin extends AbstractListPlugin {
    private static final String BD_SUPPLIER = "bd_supplier";
    /**
     * Operations that need every selected bill to belong to the current org; changemonitor is
     * listed here and also handled in the switch, so the org check runs before its own checks.
     */
    private static List<String> OPKEYS = Arrays.asList("submit", "unsubmit", "audit", "changemonitor", "exportlistbyselectfields");
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            String fieldName = commonFilterColumn.getFieldName();
            // The preset value of the org name, number and id columns is set to an empty string,
            // so the list starts without a preset org condition.
            if ("org.name".equals(fieldName) || "org.number".equals(fieldName) || "org.id".equals(fieldName)) {
                commonFilterColumn.setDefaultValue("");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String  key = operate.getOperateKey();
        String  operatename = operate.getOperateName().getLocaleValue();
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        // The current org serves both the ownership check below and the base-data visibility
        // filter in querymonitordetail.
        Long orgId = RequestContext.get().getOrgId();

        // One matching bill is enough to cancel the whole operation: in org A, a selection of
        // bills from A and B is refused because B's bill has org not equal to A.
        if(OPKEYS.contains(key)){
            Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
            QFilter qf = new QFilter("id","in",primaryKeyValues);
            qf.and("org","<>",orgId);
            boolean exists = QueryServiceHelper.exists("pbd_supplier_monitor", new QFilter[]{qf});
            if(exists){
                args.setCancel(true);
                getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("当前组织非审批组织，无法执行{0}操作。", "PbdSupplierMonitorListPlugin_1", "scm-pbd-formplugin", new Object[0]), operatename));
                return;
            }
        }

        switch (key) {
            case "querymonitordetail":
                // An empty selection is cancelled without any message.
                if (listSelectedData.isEmpty()) {
                    args.setCancel(true);
                    return;
                }
                if (listSelectedData.size() > 1) {
                    getView().showTipNotification(ResManager.loadKDString("只允许一条数据查看风险详情。", "PbdSupplierMonitorListPlugin_2", "scm-pbd-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                ListSelectedRow listSelectedRow = listSelectedData.get(0);
                Object entryPrimaryKeyValue = listSelectedRow.getEntryPrimaryKeyValue();
                Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
                // Filtering on both the header id and the entry id makes queryOne return the
                // single row the user picked, with that entry's supplier id and name.
                QFilter qf = new QFilter("id", "=", primaryKeyValue);
                qf.and("entryentity.id", "=",entryPrimaryKeyValue);
                DynamicObject monitorEntry = QueryServiceHelper.queryOne("pbd_supplier_monitor", "id,entryentity.id,entryentity.supplier,entryentity.suppliername", new QFilter[]{qf});
                if(monitorEntry==null){
                    getView().showErrorNotification(ResManager.loadKDString("无供应商查询权限。", "PbdSupplierMonitorListPlugin_6", "scm-pbd-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                String suppliername = monitorEntry.getString("entryentity.suppliername");
                Long supplierId = monitorEntry.getLong("entryentity.supplier");
                // The base-data filter for the current org, narrowed to this supplier id, returns
                // nothing when the supplier is not available to that org, and that case is treated
                // as missing permission.
                QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter(BD_SUPPLIER,orgId);
                qFilter.and("id","=",supplierId);
                DynamicObject supplier = BusinessDataServiceHelper.loadSingle(BD_SUPPLIER, new QFilter[]{qFilter});

                if(supplier==null){
                    getView().showErrorNotification(ResManager.loadKDString("无供应商查询权限。", "PbdSupplierMonitorListPlugin_6", "scm-pbd-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                // The detail bill is found by supplier name, not by supplier id; the operation
                // itself is not cancelled after the form is shown.
                showBillForm("pbd_supplier_data",suppliername);
                break;
            case "changemonitor":
                // The entry keys of all selected rows are forwarded, while the header keys must
                // hold exactly one value, which becomes the bill to open.
                Object[] entryPrimaryKeyValues = listSelectedData.getEntryPrimaryKeyValues();
                Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
                // Changing is only allowed within one monitor bill, so no header key value or
                // more than one is refused.
                if (primaryKeyValues == null || primaryKeyValues.length != 1) {
                    getView().showTipNotification(ResManager.loadKDString("仅支持对同一批次加入监控池的供应商进行变更操作。", "PbdSupplierMonitorListPlugin_3", "scm-pbd-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                Object monitorBillId = primaryKeyValues[0];
                // These values travel as custom parameters of the opened edit form; the cast below
                // needs the header key to be a Long.
                Map<String, Object> map = new HashMap<>(8);
                map.put("entryPrimaryKeyValues", entryPrimaryKeyValues);
                map.put("changemonitor", true);
                // 使用公共方法打开单据详情页面
                getView().showForm(BillFormUtil.assembleShowBillFormParam("pbd_supplier_monitor", ShowType.MainNewTabPage, OperationStatus.EDIT, (Long) monitorBillId, map, null));
            default:break;
        }
    }

    /**
     * Returns silently on a null name or a null or empty entity key. The lookup always reads
     * pbd_supplier_data by exact supplier name; entityKey only chooses which form opens with the
     * found primary key, which must be a Long. No match shows a tip that the risk detail data does
     * not exist.
     */
    public void showBillForm(String entityKey, String suppliername) {
        if (suppliername == null || entityKey == null || entityKey.isEmpty()) {
            return;
        }
        // 构造过滤条件以查询单据
        QFilter qf = new QFilter("suppliername", "=",suppliername);
        // 加载单据数据
        DynamicObject supplierData = BusinessDataServiceHelper.loadSingle("pbd_supplier_data", "org,suppliername,monitorstatus,suppliermonitorid,monitorbeforetime,monitoraftertime", new QFilter[]{qf});
        // 检查数据是否存在
        if (supplierData != null) {
            // 使用公共方法打开单据详情页面
            getView().showForm(BillFormUtil.assembleShowBillFormParam(entityKey, ShowType.MainNewTabPage, OperationStatus.VIEW, (Long) supplierData.getPkValue(), new HashMap<>(8), null));
        }else{
            getView().showTipNotification(ResManager.loadKDString("查看风险详情数据不存在。", "PbdSupplierMonitorListPlugin_4", "scm-pbd-formplugin", new Object[0]));
        }
    }

    /**
     * Applies the same org ownership check to the row under the clicked link, naming the
     * view-details action in the tip; if the bill belongs to the current org, the click goes on
     * normally.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillList list = (BillList)this.getView().getControl("billlistap");
        Long orgId = RequestContext.get().getOrgId();
        Object pkVal = list.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        QFilter qf = new QFilter("id","in",new Object[]{pkVal});
        qf.and("org","<>",orgId);
        boolean exists = QueryServiceHelper.exists("pbd_supplier_monitor", new QFilter[]{qf});
        if(exists){
            args.setCancel(true);
            String operateName = ResManager.loadKDString("查看单据详情","PbdSupplierMonitorListPlugin_5","scm-pbd-formplugin", new Object[0]);
            getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("当前组织非审批组织，无法执行{0}操作。", "PbdSupplierMonitorListPlugin_1", "scm-pbd-formplugin", new Object[0]), operateName));
            return;
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Licences are checked only when the mode type is neither 2 nor 4 and the product version
        // string compares, ignoring case, as not less than "8.0" (for example "8.5" qualifies and
        // "7.9" does not).
        String productVersion = LicenseServiceHelper.getProductVersion();
        LicenseCheckResult checkResult= null;
        StringBuilder msg = new StringBuilder(64);
        int modeType = LicenseServiceHelper.getModeType();
        boolean isxk = modeType == 2 || modeType == 4;
        if (!isxk && productVersion.compareToIgnoreCase("8.0") >= 0) {
            // PRO_SC is checked only after PRO_SRMRISK is found unlicensed, and its result
            // replaces checkResult, so opening is blocked only when both lack a licence, with both
            // messages joined.
            checkResult = LicenseServiceHelper.checkPerformGroup("PRO_SRMRISK");
            if(checkResult!= null && !checkResult.getHasLicense()){
                msg.append(checkResult.getMsg());
                checkResult = LicenseServiceHelper.checkPerformGroup("PRO_SC");
                if(checkResult!= null && !checkResult.getHasLicense()){
                    msg.append(checkResult.getMsg());
                }
            }
        }
        // On cancel, the cancel form comes from the licence result's JSON and gets the combined
        // message as its cancelmessage custom parameter.
        if(checkResult!= null && !checkResult.getHasLicense()) {
            e.setCancel(true);
            e.setCancelMessage(msg.toString());
            FormShowParameter parameter = FormShowParameter.fromJsonString(checkResult.getCancelFormShowParameter());
            parameter.setCustomParam("cancelmessage", msg.toString());
            e.setCancelFormShowParameter(parameter.toString());
        }

    }
}
