/*
 * Shows a progress bar for a long-running remote job and polls the job's state on each progress
 * tick until the job reports finished. afterCreateNewData starts the bar at 1% and stores the
 * current percentage and the job 'number' in the page cache, which every later poll reads. Each
 * onProgress call asks ApiAccessor for the execution state of that number. A finished state fills
 * the bar, stops it and returns the success count to the parent; any other state advances the
 * displayed percentage.
 */
package kd.scm.pbd.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.common.helper.apiconnector.api.ApiAccessor;

/**
 * 进度条界面插件，轮询接口执行状态
 */
public class PbdProgressPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static final String STATE_FINISHED = "S";


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object>  customParams = this.getView().getFormShowParameter().getShowParameter().getCustomParams();
        ProgressBar bar = (ProgressBar)this.getView().getControl("progressbarap");
        bar.setPercent(1);
        bar.start();
        Label label = (Label)this.getView().getControl("labelap");
        label.setText("1%");
        this.getPageCache().put("percent", "1");
        this.getModel().setValue("text", ResManager.loadKDString("正在更新，大约需要六分钟。", "PbdProgressPlugin_0", "scm-pbd-formplugin", new Object[0]));
        // The show parameters must contain 'number'; it is kept as text so that each later poll
        // looks up the same job.
        this.getPageCache().put("number", customParams.get("number").toString());
    }

    @Override
    public void registerListener(EventObject event) {
        ProgressBar bar = (ProgressBar)this.getView().getControl("progressbarap");
        // Registering here is what makes the bar deliver onProgress callbacks to this plugin.
        bar.addProgressListener(this);
    }

    public void onProgress(ProgressEvent progressEvent) {


        Map<String, Object> invokeExecutionState = ApiAccessor.invokeExecutionState(this.getPageCache().get("number"));
        ProgressBar bar = (ProgressBar)this.getView().getControl("progressbarap");
        Object state = invokeExecutionState.get("state");
        // 'S' is the only state treated as finished; any other value, including a missing one,
        // keeps the polling going.
        if (STATE_FINISHED.equals(state)) {
            bar.setPercent(100);
            Label label = (Label)this.getView().getControl("labelap");
            label.setText("100%");
            bar.stop();
            // The parent receives the 'success_count' entry under the key 'progress', and then the
            // dialog closes.
            this.setReturnDataToParent(invokeExecutionState.get("success_count"));
        } else {
            String percent = this.getPageCache().get("percent");
            Integer currentPercent = Integer.parseInt(percent);
            Integer percents = 0;
            // The percentage advances by 2 from the starting 1 (1, 3, 5, ... 99) and then holds at
            // 99. Stepping from an odd start lands exactly on 99, so the bar never shows 100 until
            // the job reports finished.
            if (currentPercent == 99) {
                percents = currentPercent;
            } else {
                percents = currentPercent + 2;
            }

            progressEvent.setProgress(percents);
            Label label = (Label)this.getControl("labelap");
            label.setText(percents + "%");
            this.getPageCache().put("percent", String.valueOf(percents));
        }
    }

    private void setReturnDataToParent(Object count) {
        Map<String, Object> info = new HashMap<>();
        info.put("progress", count);
        this.getView().returnDataToParent(info);
        this.getView().close();
    }
}
