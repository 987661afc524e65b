/*
 * Handles a list of versioned configuration bills whose form id is read from the list view.
 * setFilter keeps only rows with versionstatus A and type adm_questions. The configchange
 * operation uses push to convert the single selected bill into a new bill of the same form. push
 * raises the version, links the new bill to the root config id and marks the old bill B, and the
 * new bill is then opened for editing. The viewhistory operation collects every bill that shares
 * the root config id and opens the matching version list on them.
 */
package kd.scm.pbd.formplugin.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.OpenFormUtil;

public class PbdQuestionsconfigList extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 查询最新版本配置单据
        e.getQFilters().add(new QFilter("versionstatus", "=", "A"));
        // The type condition goes into the custom filters, while the version status goes into the
        // ordinary ones.
        e.getCustomQFilters().add(new QFilter("type", "=", "adm_questions"));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        ListSelectedRowCollection selectedRows = getSelectedRows();
        // The operate key is taken from the event source, which is cast to AbstractOperate.
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        if ("configchange".equals(operateKey)) {
            if (selectedRows.size() == 1) {
                Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
                Long id = push(primaryKeyValue);
                // push either returns the new bill's id or throws KDBizException. A returned id of
                // 0 shows a hint, chosen by form id, about which conversion route to check, and
                // cancels the operation.
                if (id != 0) {
                    Map<String, Object> param = new HashMap<>(16);
                    param.put("configchange", "1");
                    // The new bill opens in edit mode in a new main tab with configchange = 1 as a
                    // custom parameter. Refreshing the list then drops the old row, which is now
                    // status B, because it no longer matches the versionstatus A filter.
                    OpenFormUtil.openBillPage(getView(), getEntitytype(), id, BillOperationStatus.EDIT, ShowType.MainNewTabPage, param, null);
                    getView().invokeOperation("refresh");
                } else {
                    if ("adm_questions".equals(getEntitytype())){
                        getView().showTipNotification(ResManager.loadKDString("请检查“业务流服务>转换路线>调查表模板配置”是否启用。",
                                "PbdQuestionsconfigList_1", "scm-pbd-formplugin", new Object[0]));
                    }else {
                        getView().showTipNotification(ResManager.loadKDString("请检查“业务流服务>转换路线>注册资料模板配置”是否启用。",
                                "PbdQuestionsconfigList_3", "scm-pbd-formplugin", new Object[0]));
                    }
                    args.setCancel(true);
                }
            } else {
                // Any selection other than exactly one row cancels the operation.
                getView().showTipNotification(ResManager.loadKDString("不支持批量处理，请选择一行。",
                        "PbdQuestionsconfigList_2", "scm-pbd-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }else if ("viewhistory".equals(operateKey)){
            if (selectedRows.size() == 1) {
                Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
                //取源配置id，没有则取自身id，再查出全部历史版本
                DynamicObject pbd_questionconfig = QueryServiceHelper.queryOne(getEntitytype(), "id,srcconfigid,version",
                        new QFilter[]{new QFilter("id", "=", primaryKeyValue)});
                // Example: a bill with id 100 and no srcconfigid uses "100". Versions pushed from
                // it carry srcconfigid 100, so the query matches the root together with all its
                // versions.
                String srcconfigid=pbd_questionconfig.getString("srcconfigid");
                if (StringUtils.isBlank(srcconfigid)){
                    srcconfigid=pbd_questionconfig.getString("id");
                }
                DynamicObjectCollection query = QueryServiceHelper.query(getEntitytype(), "id,srcconfigid,version",
                        new QFilter[]{new QFilter("srcconfigid", "=", srcconfigid).or("id", "=", Long.parseLong(srcconfigid))});
                List<Long> idList=new ArrayList<>(10);
                for (DynamicObject billData : query) {
                    idList.add(Long.parseLong(billData.getString("id")));
                }
                QFilter qf=new QFilter("id","in",idList);
                // Histories of pbd_supplierregconfig open pbd_supplierregconfig_ver, and every
                // other form opens pbd_questionconfig_ver.
                String formId="pbd_questionconfig_ver";
                if (getEntitytype().equals("pbd_supplierregconfig")){
                    formId="pbd_supplierregconfig_ver";
                }
                OpenFormUtil.openListPage(getView(),formId,ShowType.MainNewTabPage,null,qf,null);
            } else {
                getView().showTipNotification(ResManager.loadKDString("不支持批量处理，请选择一行。",
                        "PbdQuestionsconfigList_2", "scm-pbd-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    private Long push(Object pk) {
        // The source bill is loaded in full so that its version, versionstatus and srcconfigid can
        // be updated and saved after the conversion.
        DynamicObject pbd_questionconfig = BusinessDataServiceHelper.loadSingle(getEntitytype(), "id,srcconfigid,version,versionstatus",
                new QFilter[]{new QFilter("id", "=", pk)});
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(getEntitytype());
        pushArgs.setTargetEntityNumber(getEntitytype());
        // A conversion report is built so that failure messages can be collected from the source
        // bill reports.
        pushArgs.setBuildConvReport(true);
        List<ListSelectedRow> selectedRowList = new ArrayList<>();
        ListSelectedRow row = new ListSelectedRow();
        row.setPrimaryKeyValue(pk);
        selectedRowList.add(row);
        pushArgs.setSelectedRows(selectedRowList);
        ConvertOperationResult result = ConvertServiceHelper.pushAndSave(pushArgs);
        if (result.isSuccess()) {
            //下推获取的目标单据id并非固定值，通过运行结果获取
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(getEntitytype());
            Set<Object> targetBillIds = result.getTargetBillIds();
            // The new bill's ids come from the conversion result. Only the first target is
            // updated, because exactly one source row is pushed.
            DynamicObject[] newConfigs = BusinessDataServiceHelper.load(targetBillIds.toArray(new Object[targetBillIds.size()]), mainType);
            DynamicObject newConfig = newConfigs[0];
            //version+1存入目标单据
            newConfig.set("version", pbd_questionconfig.getLong("version") + 1);
            //srcconfigid存入目标单据
            String srcConfigId = StringUtils.isNotBlank(pbd_questionconfig.getString("srcconfigid")) ? pbd_questionconfig.getString("srcconfigid") : pbd_questionconfig.getString("id");
            newConfig.set("srcconfigid", srcConfigId);
            SaveServiceHelper.save(newConfigs);
            // The source is marked B and also receives srcconfigid, so the root bill itself
            // matches the viewhistory query.
            pbd_questionconfig.set("versionstatus", "B");
            pbd_questionconfig.set("srcconfigid", srcConfigId);
            SaveServiceHelper.save(new DynamicObject[]{pbd_questionconfig});
            return newConfig.getLong("id");
        } else {
            StringBuilder stringBuilder = new StringBuilder();
            List<SourceBillReport> billReports = result.getBillReports();
            for (SourceBillReport sourceBillReport : billReports) {
                String failMessage = sourceBillReport.getFailMessage();
                stringBuilder.append(failMessage);
            }
            // The fail messages of all source bill reports are joined without separators into the
            // thrown exception.
            throw new KDBizException(stringBuilder.toString());
        }
    }

    private String getEntitytype(){
        IListView listView = (IListView) this.getView();
        // The list view's bill form id serves as the entity for every query and as both the push
        // source and the push target.
        return listView.getBillFormId();
    }
}
