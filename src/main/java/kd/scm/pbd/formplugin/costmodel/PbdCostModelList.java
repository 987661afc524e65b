/*
 * Guards and completes the "changeversion" operation on the cost model list. Before any operation
 * it stores the current org id in the page cache under "createOrg". For a version change it
 * rejects multiple selections and passes the selected model to PbdCostModelUtil for its pre-check.
 * After a successful operation it hands the selected model to the same utility for the follow-up
 * step. Every other operation key passes through untouched.
 */
package kd.scm.pbd.formplugin.costmodel;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.scm.common.util.BillFormUtil;
import kd.scm.pbd.common.utils.PbdCostModelUtil;

//报价前成本预估模型
public class PbdCostModelList extends AbstractListPlugin {

    @Override
    public void initialize() {
        super.initialize();

        //取当前组织
        Long org = RequestContext.get().getOrgId();
        // Caching the org when the list opens means "createOrg" is present even before the first
        // operation runs.
        this.getPageCache().put("createOrg", String.valueOf(org));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // The org is cached again before each operation, so the value follows the request context
        // at the moment of the click.
        Long org = RequestContext.get().getOrgId();
        this.getPageCache().put("createOrg", String.valueOf(org));
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();

        IFormView view = this.getView();
        BillList list = view.getControl("billlistap");
        ListSelectedRowCollection rowcollection = list.getSelectedRows();

        // 获取列表当前行id
        Object[] objects = rowcollection.getPrimaryKeyValues();
        switch (operateKey) {
            case "changeversion":
                //只允许单选
                if (objects != null && objects.length > 1) {
                    view.showMessage(ResManager.loadKDString("不可同时对多条数据进行版本变更。", "PbdCostModelList_1", "scm-pbd-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                DynamicObject pbdCostModel = BillFormUtil.getSelectData(view, "pbd_costmodel");
                // The utility receives the event args, so its checks act on this same operation
                // before it runs.
                PbdCostModelUtil.handleChangeVersionBeforeOperation(view, e, pbdCostModel);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operate = ((AbstractOperate) e.getSource()).getOperateKey();
        // A missing or failed result skips the follow-up, so the after-step runs only for a
        // version change that succeeded.
        if (e.getOperationResult() == null || !e.getOperationResult().isSuccess()) {
            return;
        }

        switch (operate) {
            case "changeversion":
                // The selected model is read again here rather than carried over from
                // beforeDoOperation.
                PbdCostModelUtil.handleChangeVersionAfterOperation(this.getView(), BillFormUtil.getSelectData(this.getView(), "pbd_costmodel"));
                break;
            default:
                break;
        }
    }


}
