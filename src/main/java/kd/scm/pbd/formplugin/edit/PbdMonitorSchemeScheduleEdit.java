/*
 * Manages the two scheduling links of a risk-control monitoring scheme. Clicking the
 * execution-plan field opens the scheduler's plan form, and clicking the warning-schedule name
 * opens the warning schedule detail form; both open as modal dialogs. Before either form opens,
 * the scheme gets a generated id if it has none yet, so the plan or warning schedule can refer to
 * a scheme that has not been saved. When the plan form closes, closedCallBack stores the returned
 * plan id and a shortened description. When the warning form closes, it stores the returned id and
 * name only if that warning schedule still exists. getTaskDefineId looks up, or creates on first
 * use, the task definition that binds EXETASKCLASS to the app.
 */
package kd.scm.pbd.formplugin.edit;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.STConverter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.earlywarn.WarnScheduleMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pbd.business.monitor.PbdMonitorSchemeHelper;

public class PbdMonitorSchemeScheduleEdit extends AbstractFormPlugin {

    /**
     * Form id of the schedule plan form opened from the exceplan click.
     */
    private static final String FORM_SCHEDULE = "sch_schedule";
    //业务插件
    public static final String EXETASKCLASS = "kd.scm.pbd.business.monitor.service.PbdMonitorExeTask";

    private static final String FAIL_RETRY_STRATEGY_KEY = "failretrystrategy";

    /**
     * Action id that sends the warning form's close event to the closedCallBack branch that stores
     * its id and name.
     */
    private static final String CCB_WARNSCHEDULENAME = "ccb_warnschedulename";


    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // Both fields behave as links, and click tells them apart by control key.
        this.addClickListeners("exceplan","warnschedulename");
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if("exceplan".equalsIgnoreCase(key)) {
            IBillModel billmodel = (IBillModel)this.getModel();
            long id = (Long)billmodel.getValue("id");
            // An unsaved scheme has id 0. An id is generated from the entity's table alias and set
            // directly on the data entity, so the plan parameters below can carry it.
            if(StringUtils.isBlank((Long)id) || id == 0L) {
                String tableName = billmodel.getDataEntityType().getAlias();
                long[] ids = DBServiceHelper.genLongIds(tableName, 1);
                id = ids[0];
                billmodel.getDataEntity().set("id", id);
            }

            BillShowParameter parameter = new BillShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId(FORM_SCHEDULE);
            // sheduleplanid holds any previously created plan. If it is set but
            // checkScheduleOrTips reports it deleted, it is cleared, and a new plan is added
            // instead of editing a missing one.
            String scheduleId = (String)this.getView().getModel().getValue("sheduleplanid");
            if(kd.bos.util.StringUtils.isNotEmpty(scheduleId) && this.checkScheduleOrTips(id, scheduleId)) {
                scheduleId = null;
            }

            String appId = "pbd";
            // A known plan opens in EDIT status. Otherwise ADDNEW pre-fills the task name, task
            // number and job name from the scheme.
            if(scheduleId != null && scheduleId.trim().length() != 0) {
                parameter.setPkId(scheduleId);
                parameter.setStatus(OperationStatus.EDIT);
            } else {
                parameter.setStatus(OperationStatus.ADDNEW);
                String idJson = "{\"intellSchemaidList\":[{\"Id\":" + id + "}]}";
                parameter.setCustomParam("paramjsonstr", idJson);
                parameter.setCustomParam("taskclassname", EXETASKCLASS);
                parameter.setCustomParam("taskdefineid", this.getTaskDefineId(appId));
                String taskname = ResManager.loadKDString("风险管控方案-","PbdMonitorSchemeScheduleEdit_0","scm-pbd-formplugin",new Object[0]);
                Object name = billmodel.getValue("name");
                // Falls back to the number when the scheme has no name: name null and number X
                // give the loaded prefix followed by X.
                if (name == null ){
                    name = billmodel.getValue("number");
                }

                parameter.setCustomParam("taskname", taskname + name);
                parameter.setCustomParam("tasknumber", "pbd_monitor_scheme_" + billmodel.getValue("number"));
                parameter.setCustomParam("jobName", "pbd_monitor_scheme_" + billmodel.getValue("number"));
                parameter.setCustomParam("schedulename",taskname + name);

                // The execute task receives the scheme number through this JSON, for example
                // {"monitornumber":"X"}.
                Map<String, Object> params = new HashMap(8);
                params.put("monitornumber", billmodel.getValue("number"));
                parameter.setCustomParam("paramjsonstr", JSON.toJSONString(params));
            }

            // These parameters apply to both the edit and add cases: app number, task definition,
            // full rights, and the tryagain retry strategy.
            parameter.setCustomParam("taskappnumber", appId);
            parameter.setCustomParam("taskdefineid", this.getTaskDefineId(appId));
            parameter.setHasRight(true);
            parameter.setCustomParam("frombiz", "true");
            parameter.setCustomParam("failretrystrategy", "tryagain");
            // The newshedule action id routes the returned plan to closedCallBack.
            parameter.setCloseCallBack(new CloseCallBack(this, "newshedule"));
            StyleCss css = new StyleCss();
            css.setWidth("800");
            css.setHeight("700");
            parameter.getOpenStyle().setInlineStyleCss(css);
            this.getView().showForm(parameter);
        }

        if ("warnschedulename".equals(key)){
            String warnscheduleId = (String)this.getModel().getValue("warnscheduleid");
            Long id = (Long)this.getModel().getValue("id");
            // Same id rule as the exceplan branch, but the id comes from t_pbd_monitorscheme and
            // is set through setValue, so showWarnSchedule reads it as monitorSchemeId.
            if (id == null || id == 0L){
                long[] ids = DBServiceHelper.genLongIds("t_pbd_monitorscheme",1);
                this.getModel().setValue("id",ids[0]);
            }

            showWarnSchedule(warnscheduleId);

        }
    }

    /**
     * Opens the warning schedule detail form modally with PbdWarnScheduleEditPlugin attached. A
     * blank id is replaced by the new_warn_schedule marker, and the scheme's id, name and number
     * are passed along.
     */
    private void showWarnSchedule(String warnScheduleId){
        CloseCallBack callback = new CloseCallBack(this,CCB_WARNSCHEDULENAME);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_warnschedule_detail");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(callback);
        parameter.setCustomParam("bizAppId","cts");
        if (StringUtils.isNotBlank(warnScheduleId)) {
            parameter.setCustomParam("warnScheduleId", warnScheduleId);
        } else {
            parameter.setCustomParam("warnScheduleId", "new_warn_schedule");
        }
        parameter.setCustomParam("copy",false);
        StyleCss css = new StyleCss();
        css.setWidth("1000");
        css.setHeight("800");
        parameter.addCustPlugin("kd.scm.pbd.formplugin.PbdWarnScheduleEditPlugin");
        parameter.getOpenStyle().setInlineStyleCss(css);
        parameter.setCustomParam("monitorSchemeId",this.getModel().getValue("id"));
        parameter.setCustomParam("monitorSchemeName",this.getModel().getValue("name"));
        parameter.setCustomParam("monitorSchemeNumber",this.getModel().getValue("number"));
        this.getView().showForm(parameter);
    }

    /**
     * Returns the id of the first sch_taskdefine row whose classname is EXETASKCLASS and whose
     * appid matches. If there is none, it saves one named and numbered PbdMonitorExeTask-<appid>
     * (for example PbdMonitorExeTask-pbd), so later calls find that row.
     */
    private String getTaskDefineId(String appid) {
        QFilter filter = new QFilter("classname", "=", EXETASKCLASS);
        filter.and("appid", "=", appid);
        DynamicObject[] load = BusinessDataServiceHelper.load("sch_taskdefine", "id",
                filter.toArray(), (String)null);
        String taskdefineid;
        if(null != load && load.length > 0) {
            taskdefineid = load[0].getString("id");
        } else {
            DynamicObject taskDyn = BusinessDataServiceHelper.newDynamicObject("sch_taskdefine");
            taskDyn.set("name", "PbdMonitorExeTask-" + appid);
            taskDyn.set("number", "PbdMonitorExeTask-" + appid);
            taskDyn.set("classname", EXETASKCLASS);
            taskDyn.set("appid", appid);
            DynamicObject[] save = (DynamicObject[])SaveServiceHelper.save(new DynamicObject[]{taskDyn});
            taskdefineid = save[0].getString("id");
        }
        return taskdefineid;
    }

    /**
     * Returns true, after showing a tip, when PbdMonitorSchemeHelper reports that the stored plan
     * no longer exists for this scheme. The caller then treats the plan as absent.
     */
    private boolean checkScheduleOrTips(Long id, String scheduleId) {
        if(!PbdMonitorSchemeHelper.isExistSchedule(id, scheduleId)) {
            String msg = ResManager.loadKDString("风险管控方案的调度计划已被删除，请重新设置调度计划。","PbdMonitorSchemeScheduleEdit_1","scm-pbd-formplugin",new Object[0]);
            this.getView().showTipNotification(msg);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // A form closed without return data leaves both fields unchanged.
        if(e.getReturnData() == null) {
            return;
        }

        if(e.getActionId().equals("newshedule")) {
            Object rtn = e.getReturnData();
            if(rtn != null) {
                DynamicObject scheduleInfo = (DynamicObject)rtn;
                String planid = (String)scheduleInfo.get("id");
                this.getModel().setValue("sheduleplanid", planid);
                String txtdesc = (String)scheduleInfo.get("txtdesc");
                // Descriptions longer than 153 characters are cut to 150 plus "...". A
                // 160-character text becomes 153 characters, while one of exactly 153 characters
                // is kept whole.
                if(StringUtils.isNotEmpty(txtdesc) && txtdesc.length() > 153) {
                    txtdesc = txtdesc.substring(0, 150) + "...";
                }

                this.getModel().setValue("exceplan", txtdesc);
                LocaleString localeString = new LocaleString(txtdesc);
                localeString.setLocaleValue(STConverter.sc2tc(txtdesc));
            }
        }

        if(CCB_WARNSCHEDULENAME.equals(e.getActionId())) {
            Map<String, Object> returnDataMap = (Map)e.getReturnData();
            if(returnDataMap != null) {
                String warnScheduleId = (String)returnDataMap.get("id");
                // The warning id is stored only when it is non-blank and still found in the
                // warning schedule metadata. Otherwise the fields keep their previous values.
                if(StringUtils.isNotBlank(warnScheduleId) && WarnScheduleMetaServiceHelper.idExists(warnScheduleId)) {
                    this.getModel().setValue("warnscheduleid", warnScheduleId);
                    this.getModel().setValue("warnschedulename", returnDataMap.get("name"));
                }
            }
            return;
        }
    }

}
