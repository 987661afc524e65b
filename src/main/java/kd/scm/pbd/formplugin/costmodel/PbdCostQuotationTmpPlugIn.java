/*
 * Shows a cost model's quotation layout in the spreadsheet control and lets the user save it,
 * reset it or test a calculation. On creation it loads the model given by "billid" and either
 * applies its stored spread JSON or builds a fresh layout with CostModelSpreadHelper. In preview
 * mode it hides the spreadsheet toolbar and the editing buttons. Save and test-calc run in two
 * steps. The toolbar click asks the client control for its current JSON and names actionSave or
 * actionTestCal as the method to invoke with it; the ISpreadAction service registered in
 * initialize is bound to this plugin. The "maxdepth" value cached at creation decides which row
 * receives test results.
 */
package kd.scm.pbd.formplugin.costmodel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.costmodel.CostModelSpreadHelper;
import kd.scm.common.costmodel.PbdCostModelSpreadService;
import kd.scm.common.costmodel.PbdSupCostQuotationService;

//报价表模版样式设置
public class PbdCostQuotationTmpPlugIn extends AbstractFormPlugin {
    /**
     * The key of the spreadsheet control that every client call in this plugin targets.
     */
    public String getSpreadKey() {
        return "spreadap";
    }
    @Override
    public void initialize() {
        super.initialize();
        // 1、注册工具栏点击监听
        this.addItemClickListeners(new String[]{"toolbarap"});
        // 2、绑定数据提供程序
        this.getView().addService(ISpreadAction.class, this.getSpreadDataModelService());
    }
    /**
     * Each call returns a new SpreadDataModelImpl bound to this plugin; initialize registers it as
     * the form's ISpreadAction service.
     */
    protected ISpreadAction getSpreadDataModelService() {
        return new SpreadDataModelImpl(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String json = "";
        DynamicObject costModel = null;
        boolean isAutospread = false;
        Long id = (Long) this.getView().getFormShowParameter().getCustomParam("billid");
        String isreview = (String) this.getView().getFormShowParameter().getCustomParam("isreview");

        // Without a nonzero id the form stays blank and nothing is cached.
        if(id != null && id!=0l) {
            this.getModel().setValue("pbdmodelid", id);
            costModel = BusinessDataServiceHelper.loadSingleFromCache(id, "pbd_costmodel");
            if(costModel==null) return;
            int maxdepth = costModel.getInt("maxdepth");
            // The page cache holds strings, so the depth is stored as text; updateValue parses it
            // back to pick the result row.
            this.getPageCache().put("maxdepth", maxdepth+"");
            json = costModel.getString("spreadjson_tag");
            isAutospread = costModel.getBoolean("isautospread");
            IClientViewProxy view = this.getView().getService(IClientViewProxy.class);

            String showtestcal = (String) this.getView().getFormShowParameter().getCustomParam("showtestcal");
            if("true".equals(showtestcal)){
                this.getView().setVisible(true, "btn_testcal");
            }else{
                this.getView().setVisible(false, "btn_testcal");
            }

            // The stored JSON is used only when it is non-blank, longer than 20 characters and the
            // model is not flagged isautospread. Otherwise the layout is regenerated from the
            // model; for example, a 15-character JSON or an autospread model both get a new
            // layout.
            if(StringUtils.isNotBlank(json) && json.length()>20 && !isAutospread)
                view.invokeControlMethod(getSpreadKey(), "setSpreadJson", new Object[]{json});
            else{
                // 根据报价成本模型生成报价表单模版
                CostModelSpreadHelper helper = new CostModelSpreadHelper(getSpreadKey());
                helper.createNewSpread(this.getView(), costModel);
            }
            //预览
            if("true".equals(isreview)){
                //隐藏自带菜单
                view.invokeControlMethod(getSpreadKey(), "closeToolbar", new Object[]{new HashMap()});
                //单据创建的按钮也需隐藏
                this.getView().setVisible(false, "btn_save", "reset", "showhistory");
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_save":
                invokeSaveEvent();
                break;
            case "reset":
                // The rebuild runs only after confirmation, in confirmCallBack under the id
                // "reset".
                String message = ResManager.loadKDString("报价设置将按最新的成本模型更新，原有设置将清除，确定更新？", "PbdCostQuotationTmpPlugIn_0", "scm-pbd-formplugin", new Object[0]);
                this.getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("reset", this));
                break;
            case "btn_testcal":
                invokeTestcal();
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callbackid = messageBoxClosedEvent.getCallBackId();
        switch (callbackid) {
            case "reset":
                // Any result other than Yes leaves the current layout as it is.
                if (messageBoxClosedEvent.getResult() != MessageBoxResult.Yes) return;
                //处理重置事件
                Long id = (Long) this.getView().getFormShowParameter().getCustomParam("billid");
                if (id != null && id != 0l) {
                    this.getModel().setValue("pbdmodelid", id);
                    DynamicObject costModel = BusinessDataServiceHelper.loadSingleFromCache(id, "pbd_costmodel");
                    // Reset rebuilds from the model and ignores the stored JSON. Nothing is
                    // persisted until the user saves.
                    CostModelSpreadHelper helper = new CostModelSpreadHelper(getSpreadKey());
                    helper.createNewSpread(this.getView(), costModel);
                }
                break;
            default:
                break;
        }
    }

    private void invokeSaveEvent() {
        Map<String, String> params = new HashMap();
        params.put("callback", "invokeAction");
        params.put("invokemethod", "actionSave");
        IClientViewProxy view = this.getView().getService(IClientViewProxy.class);

        // The JSON is not returned by this call; the params tell the client which method should
        // receive it.
        view.invokeControlMethod(getSpreadKey(), "getSpreadJson", new Object[]{params});
    }

    //试算
    private void invokeTestcal(){
        Map<String, String> params = new HashMap();
        params.put("callback", "invokeAction");
        params.put("invokemethod", "actionTestCal");
        IClientViewProxy view = this.getView().getService(IClientViewProxy.class);
        view.invokeControlMethod(getSpreadKey(), "getSpreadJson", new Object[]{params});
    }

    public void actionTestCal(String spreadJson){
        Long id = (Long) this.getView().getFormShowParameter().getCustomParam("billid");
        // Builds quotation records from the current, unsaved sheet JSON and the model id, and
        // processData then evaluates them. An empty or null result ends without touching the
        // sheet.
        List<DynamicObject> list = PbdSupCostQuotationService.saveCostquobill(spreadJson, id, null, null, true);
        DynamicObject[] costquobill = PbdSupCostQuotationService.processData(list.toArray(new DynamicObject[list.size()]));
        if(costquobill==null || costquobill.length==0) return;
        this.updateValue(costquobill);
    }

    private void updateValue(DynamicObject[] costquobill){
        //更新结果
        int rowindex = 3;   //表头的深度
        if(this.getPageCache().get("maxdepth")!=null){
            rowindex = Integer.parseInt(this.getPageCache().get("maxdepth"));
        }
        // Custom columns come first in the sheet, so the first cost value goes in column
        // cusCols.size().
        LinkedHashMap<String, Object> cusCols = PbdCostModelSpreadService.getcusCols(); //自定义列
        List cellList = new ArrayList(64);
        // Only the first returned record's tree entries are used.
        DynamicObjectCollection costentrys = costquobill[0].getDynamicObjectCollection("treeentryentity");
        LinkedHashMap<String, Object> costvalue = new LinkedHashMap(64);

        //1、收集末级成本项的值
        for(DynamicObject costentry:costentrys){
            // Only leaf cost items hold values to show. They are keyed by costitementryid, so a
            // repeated id keeps its first position but takes the later value.
            if(costentry.getBoolean("isleaf")){
                costvalue.put(costentry.getString("costitementryid"), costentry.getString("value"));
            }
        }
        int colindex = cusCols.size();
        // Values fill one row from left to right in collection order. With maxdepth 2, three
        // custom columns and leaf values A and B, the cells are (2,3,A) and (2,4,B).
        for(Map.Entry<String, Object> entry : costvalue.entrySet()){
            Map<String, Object> params = new HashMap();
            params.put("r", rowindex);
            params.put("c", colindex);
            params.put("v", entry.getValue());
            cellList.add(params);
            colindex++;
        }
        IClientViewProxy view = this.getView().getService(IClientViewProxy.class);
        Map param = new HashMap(8);
        param.put("cells", cellList);
        // All cells are sent to the control in a single "updataValue" call.
        view.invokeControlMethod(getSpreadKey(), "updataValue", new Object[]{param});
    }

    public void actionSave(String spreadJson) {
        DynamicObject costModel = null;
        Long id = (Long) this.getView().getFormShowParameter().getCustomParam("billid");
        if(id != null && id!=0l) {
            this.getModel().setValue("pbdmodelid", id);
            costModel = BusinessDataServiceHelper.loadSingleFromCache(id, "pbd_costmodel");
            // isautospread is cleared so that later opens load this saved JSON instead of
            // regenerating the layout.
            costModel.set("spreadjson_tag", spreadJson);
            costModel.set("isautospread", false);
            SaveServiceHelper.saveOperate("pbd_costmodel", new DynamicObject[] { costModel }, OperateOption.create());
            // The JSON goes back to the opening form, whose "spreadset" callback writes it into
            // spreadjson_tag before this form closes.
            this.getView().returnDataToParent(spreadJson);
            this.getView().close();
        }
    }
}
