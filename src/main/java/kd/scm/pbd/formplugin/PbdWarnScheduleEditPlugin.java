/*
 * Edit form for the early-warning schedule of a risk-monitoring scheme. When the schedule id
 * passed in does not exist, afterCreateNewData fills number, name, application and a daily period
 * from the monitorSchemeNumber parameter and queues a client callback, and clientCallBack then
 * fills early_warn. After binding, early_warn and number are locked and enable is hidden; on
 * close, id and name go back to the parent form.
 */
package kd.scm.pbd.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.earlywarn.warnschedule.runcycle.RunCyclePeriodType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.earlywarn.WarnScheduleMetaServiceHelper;

/**
 * 风险监控预警方案维护
 */
public class PbdWarnScheduleEditPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"toolbarap"});
        this.getView().setVisible(true, new String[]{"tab_advanced_condition","common_filter"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Defaults are filled in only when no schedule exists with the id passed as
        // "warnScheduleId", so an existing schedule keeps its values.
        String id = (String) this.getView().getFormShowParameter().getCustomParam("warnScheduleId");
        boolean exists = WarnScheduleMetaServiceHelper.idExists(id);
        if(!exists){
            String monitorSchemeNumber = (String) this.getView().getFormShowParameter().getCustomParam("monitorSchemeNumber");
            // For scheme number M01 the number becomes "monitor_warn_sch_M01" and M01 fills {0} in
            // the name; a missing parameter gives "monitor_warn_sch_null".
            getModel().setValue("number","monitor_warn_sch_"+monitorSchemeNumber);
            getModel().setValue("name", ResManager.loadKDString("风险监控预警方案_{0}", "PbdWarnScheduleEditPlugin_0", "scm-pbd-formplugin", new Object[]{monitorSchemeNumber}));
            getModel().setValue("biz_app", BusinessDataServiceHelper.loadSingleFromCache("181/2AWNX/C6", "bos_devportal_bizapp"));
            getModel().setValue("period_type", RunCyclePeriodType.Day.getValue());
            // early_warn is not set here but in clientCallBack, once the client answers this
            // "setEarlyWarn" callback.
            this.getView().addClientCallBack("setEarlyWarn");
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        String name = e.getName();
        if("setEarlyWarn".equals(name)){
            getModel().setValue("early_warn", BusinessDataServiceHelper.loadSingleFromCache("2405964974238211072","warn_earlywarn"));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // This runs for new and existing schedules alike, so these two fields are read-only either
        // way.
        this.getView().setEnable(false, new String[]{"early_warn","number"});
        this.getView().setVisible(false, new String[]{"enable"});
        this.getView().setVisible(true, new String[]{"tab_advanced_condition","common_filter"});
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The id and name are returned whenever the form closes, whether or not the schedule was
        // saved.
        super.beforeClosed(e);
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("id",this.getModel().getValue("id"));
        returnData.put("name",this.getModel().getValue("name"));
        this.getView().returnDataToParent(returnData);
    }
}
