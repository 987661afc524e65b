/*
 * Passes spreadsheet events back to the owning form plug-in. askExecute replays a posted row or
 * column operation on the sheet with status true. invokePluginMethod calls an allowed plug-in
 * method by name with the posted data, which is how getSpreadJson callbacks reach actionSave and
 * actionSubmit. A business exception thrown inside that method is rethrown as itself, and any
 * other failure is wrapped in a RuntimeException.
 */
package kd.scm.pbd.formplugin.costmodel;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadActionAdapter;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.SpreadEvent;

import org.apache.commons.beanutils.MethodUtils;

public class SpreadDataModelImpl extends SpreadActionAdapter {

    // The plug-in methods the sheet's getSpreadJson callbacks name; no other method is invoked.
    private static final Set<String> PLUGIN_METHODS = Set.of("actionSave", "actionSubmit", "actionTestCal");

    public SpreadDataModelImpl(AbstractFormPlugin plugin) {
        super(plugin);
    }

    public IClientViewProxy getClientViewProxy() {
        return this.plugin.getView().getService(IClientViewProxy.class);
    }

    @Override
    public void askExecute(SpreadEvent event) {
        // Reads the posted "data" index list and "method" name and sends them back to the same
        // control; when no invoke parameters are posted, nothing happens.
        super.askExecute(event);
        Spread spread = (Spread)event.getSource();
        SpreadPostDataInfo data = spread.getPostDataInfo();
        LinkedHashMap<String, Object> invokeParams = data.getInvokeParams();
        if(invokeParams != null && invokeParams.size() > 0) {
            List<Integer> val = (List)invokeParams.get("data");
            String method = (String)invokeParams.get("method");
            this.updateRowAndCol2View(this.getClientViewProxy(), spread.getKey(), val, method);
        }

    }

    // 更新spread的行列
    private void updateRowAndCol2View(IClientViewProxy view, String spreadKey, List<Integer> val, String method) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put("status", true);
        // An empty index list sends no call, so the control only gets operations that carry at
        // least one row or column.
        if(val.size() > 0) {
            map.put("data", val);
            view.invokeControlMethod(spreadKey, method, new Object[]{map});
        }

    }

    // 选择单元格
    public void selectedSpread(SpreadEvent event) {
        SpreadPostDataInfo data = event.getPostData();
        if(data.getSelRows() != null && data.getSelRows().size() > 0) {
            if(data.getSelCols() != null && data.getSelCols().size() > 0) {
            }
        }

    }

    // 更新单元格
    public void updateCellValue(SpreadEvent event) {
        Spread spread = (Spread)event.getSource();
        SpreadPostDataInfo postData = spread.getPostDataInfo();
    }

    // 调用插件方法
    public void invokePluginMethod(SpreadEvent event) {
        // The name comes from "invokemethod", the key PbdSupCostQuotationPlugIn sets in its
        // getSpreadJson params, and "data" carries the sheet JSON passed as the single argument.
        String methodName = (String)event.getPostData().getInvokeParams().get("invokemethod");
        Object data = event.getPostData().getInvokeParams().get("data");

        try {
            // A name outside the allowed set is raised as NoSuchMethodException and handled like a
            // reflection failure.
            if (!PLUGIN_METHODS.contains(methodName)) {
                throw new NoSuchMethodException(methodName);
            }
            MethodUtils.invokeMethod(this.plugin, methodName, data);
        } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException ex) {
            this.handleException(ex);
        }

    }

    private void handleException(Exception e) {
        // InvocationTargetException wraps the called method's exception, so a KDBizException
        // thrown in actionSave reaches the caller as itself. Other causes, or none as with
        // NoSuchMethodException, are wrapped in RuntimeException.
        if(e != null && e.getCause() instanceof KDBizException) {
            throw (KDBizException)e.getCause();
        } else {
            throw new RuntimeException(e);
        }
    }

    // 单元格锁定
    @Override
    public void cellIsLocked(SpreadEvent event) {
        super.cellIsLocked(event);
    }
}
