/*
 * Shows a monitor control result passed to the form as JSON and offers two operations on it.
 * getMonitorCtrlResult reads the JSON from the page cache, or on first use from the "ctrlresult"
 * custom parameter, which it then caches. Each call returns a new deserialized object.
 * "viewdetail" opens a slide view of the result, and "ignore" saves the result as no longer
 * controlled and then closes the form.
 */
package kd.scm.pbd.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pbd.business.monitor.model.PbdMonitorCtrlResult;
import kd.scm.pbd.business.monitor.util.PbdMonitorUtil;

public class PbdMonitorResCtrlPlugin extends AbstractFormPlugin {
   public void afterCreateNewData(EventObject e) {
      super.afterCreateNewData(e);
      PbdMonitorCtrlResult ctrlResult = this.getMonitorCtrlResult();
      this.getModel().setValue("content", ctrlResult.getContent());
   }

   public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
      super.afterDoOperation(afterDoOperationEventArgs);
      if ("viewdetail".equals(afterDoOperationEventArgs.getOperateKey())) {
         PbdMonitorCtrlResult ctrlResult = this.getMonitorCtrlResult();
         // A result id of 0 counts as having no stored monitor result, so no slide view opens.
         if (ctrlResult.getResultId() != 0L) {
            PbdMonitorUtil.showSlideMonitorResult(ctrlResult, this.getView());
         }
      }

      if ("ignore".equals(afterDoOperationEventArgs.getOperateKey())) {
         PbdMonitorCtrlResult ctrlResult = this.getMonitorCtrlResult();
         // Loads the stored pbd_monitor_result record, sets ctrl to false on the local copy, and
         // writes the whole copy as JSON into ctrlresult_tag before saving. The form closes even
         // when no record is found.
         DynamicObject monitorResultDyn = BusinessDataServiceHelper.loadSingle(ctrlResult.getResultId(), "pbd_monitor_result");
         if (monitorResultDyn != null) {
            ctrlResult.setCtrl(false);
            monitorResultDyn.set("ctrlresult_tag", JSON.toJSONString(ctrlResult));
            SaveServiceHelper.update(monitorResultDyn);
         }

         this.getView().close();
      }

   }

   private PbdMonitorCtrlResult getMonitorCtrlResult() {
      String ctrlResultJson = this.getPageCache().get("ctrlresult");
      if (StringUtils.isBlank(ctrlResultJson)) {
         ctrlResultJson = (String)this.getView().getFormShowParameter().getCustomParam("ctrlresult");
         this.getPageCache().put("ctrlresult", ctrlResultJson);
      }

      // A blank value yields an empty PbdMonitorCtrlResult, so callers never get null.
      return StringUtils.isNotBlank(ctrlResultJson) ? SerializationUtils.fromJsonString(ctrlResultJson, PbdMonitorCtrlResult.class) : new PbdMonitorCtrlResult();
   }
}
