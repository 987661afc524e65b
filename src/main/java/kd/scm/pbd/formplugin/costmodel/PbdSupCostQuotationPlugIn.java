/*
 * Lets a supplier enter cost-model detail prices in the spreadsheet control "spreadap". When the
 * form opens, it loads the cost model named by the "costmodelid" show parameter and fills header
 * fields from the first "selectvalues" entry. It then builds the sheet, inserts one data row per
 * selected quote line, and writes fixed column values, leaf defaults and previously saved costs
 * into it. The save and submit buttons ask the sheet for its JSON, and SpreadDataModelImpl routes
 * that JSON back to actionSave or actionSubmit, which persist it through
 * PbdSupCostQuotationService and SaveServiceHelper. The "maxdeep" and "leafcount" page-cache
 * entries carry the header depth and leaf count from loading to saving.
 */
package kd.scm.pbd.formplugin.costmodel;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.costmodel.CostModelSpreadHelper;
import kd.scm.common.costmodel.PbdCostModelSpreadService;
import kd.scm.common.costmodel.PbdSupCostQuotationService;
import kd.scm.common.costmodel.SpreadUtils;

/**
 * 供应商填写成本模型明细报价
 *
 */
public class PbdSupCostQuotationPlugIn extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(PbdSupCostQuotationPlugIn.class);


    /**
     * Every client call in this plug-in targets this control key, so overriding it moves every
     * sheet call to another control.
     */
    public String getSpreadKey() {
        return "spreadap";
    }

    @Override
    public void initialize() {
        // The ISpreadAction service registered here receives the sheet's callbacks, including the
        // "invokeAction" replies that carry the sheet JSON for save and submit.
        super.initialize();
        // 监听工具栏按钮事件
        this.addItemClickListeners("toolbarap");
        this.getView().addService(ISpreadAction.class, getSpreadDataModelService());
    }

    // 子类可重写此方法
    protected ISpreadAction getSpreadDataModelService() {
        // The handler gets this plug-in instance, so it can call actionSave and actionSubmit on it
        // by name.
        return new SpreadDataModelImpl(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String json = "";
        DynamicObject costmodel = null;
        // Header depth starts at 3 and is replaced by the model's maxdepth. Spread rows are
        // zero-based, so this value is also the index of the first data row; for example, a depth
        // of 3 puts the first data row at index 3.
        int maxdeep = 3;
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The id arrives as a string custom parameter and is parsed before use; an id of 0 leaves
        // costmodel null, so the form stays empty.
        Long id = Long.parseLong((String) parameter.getCustomParam("costmodelid"));
        if (id != null && id != 0) {
            this.getModel().setValue("pbdmodelid", id);
            costmodel = BusinessDataServiceHelper.loadSingleFromCache(id, "pbd_costmodel");
            if (costmodel == null) {
                return;
            }

            json = costmodel.getString("spreadjson_tag");
            maxdeep = costmodel.getInt("maxdepth");
        }

        // A model id that can't be resolved returns before any header, sheet or cache work is
        // done.
        if (costmodel == null) {
            return;
        }

        setHeadValue(costmodel, parameter);

        IClientViewProxy view = this.getView().getService(IClientViewProxy.class);
        LinkedHashMap<String, Object> cusCols = PbdCostModelSpreadService.getcusCols();
        // The column count defaults to the number of fixed custom columns and is recomputed from
        // the sheet JSON when the model has one; it marks where the cost columns start.
        int cusColscount = cusCols.size();
        if (StringUtils.isNotBlank(json)) {
            // 是否自动生成表格
            boolean isAutospread = costmodel.getBoolean("isautospread");
            // Auto-spread models are drawn by the helper from the model itself; other models load
            // their stored JSON unchanged.
            if (isAutospread) {
                CostModelSpreadHelper helper = new CostModelSpreadHelper(this.getSpreadKey());
                helper.createNewSpread(this.getView(),costmodel);
            } else {
                view.invokeControlMethod(this.getSpreadKey(), "setSpreadJson", new Object[]{json});
            }

            cusColscount = PbdSupCostQuotationService.getCusColsCount(json, maxdeep, costmodel.getInt("leafcount"), cusCols);
        }

        // The values are cached as strings because actionSave runs in a later request and has to
        // parse them back to find the first data row and the leaf count.
        getPageCache().put("maxdeep", maxdeep + "");
        getPageCache().put("leafcount", costmodel.getInt("leafcount") + "");

        // 供应商列是否显示
        Object showSupplier = parameter.getCustomParam("showSupplier");
        if (showSupplier != null) {
            log.info("PbdSupCostQuotationPlugIn是否显示供应商：" + showSupplier);
        }

        // The parameter may arrive as a String or as another object such as a Boolean, and
        // comparing its toString covers both. When it is true, column index 2 is unhidden and set
        // to width 100.
        if ("true".equals(showSupplier) || (showSupplier != null && "true".equals(showSupplier.toString()))) {
            log.info("PbdSupCostQuotationPlugIn设置供应商列显示");
            SpreadUtils.unhideColumn(getSpreadKey(), view, 2, 1, true);

            Map data = new HashMap<>(4);
            data.put("index", new Object[]{2});
            data.put("num", 100);

            view.invokeControlMethod(this.getSpreadKey(), "setColumnsWidth", new Object[]{data});
        }
        // 填充行数据
        this.fillrows(parameter, maxdeep, costmodel, cusCols, cusColscount);

        // 只查看，不能操作。
        Object isonlyviewObj = parameter.getCustomParam("isonlyview");
        // Read-only mode hides and disables both save and submit, so no getSpreadJson callback can
        // be started.
        if ("true".equals(isonlyviewObj) || (isonlyviewObj != null && "true".equals(isonlyviewObj.toString()))) {
            this.getView().setVisible(false, new String[]{"btn_save"});
            this.getView().setEnable(false, new String[]{"btn_save"});
            this.getView().setVisible(false, new String[]{"btn_submit"});
            this.getView().setEnable(false, new String[]{"btn_submit"});
        }
    }

    // 设置表头值
    private void setHeadValue(DynamicObject costmodel, FormShowParameter parameter) {
        // Only the first selection fills the header, so later rows don't change the source bill,
        // supplier, quote bill, costmodel or org. "turns" is set only when present, and it later
        // filters every getCostquobill query.
        List<Map> selectvalueList = (List<Map>) parameter.getCustomParam("selectvalues");
        if (selectvalueList == null || selectvalueList.size() == 0) {
            return;
        }

        Map<String, Object> param = selectvalueList.get(0);
        this.getModel().setValue("srcbillid", param.get("srcbillid"));
        this.getModel().setValue("srcbilltype", param.get("srcbilltype"));
        this.getModel().setValue("srcbillno", param.get("srcbillno"));

        this.getModel().setValue("supplier_id", param.get("supplier"));

        this.getModel().setValue("quobillid", param.get("billid"));
        this.getModel().setValue("costmodel", costmodel);
        if (param.get("turnscount") != null) {
            this.getModel().setValue("turns", Integer.parseInt(param.get("turnscount").toString()));
        }

        this.getModel().setValue("pbdmodelid", param.get("costmodelid"));
        this.getModel().setValue("org_id", param.get("org"));
    }


    // 设置主体数据
    private void fillrows(FormShowParameter parameter, int maxdeep, DynamicObject costmodel, LinkedHashMap<String, Object> cusCols, int cusColscount) {
        // When there is no selection, the sheet keeps its template rows and nothing is written or
        // auto-fitted.
        List<Map> selectvalueList = (List<Map>) parameter.getCustomParam("selectvalues");
        if (selectvalueList == null || selectvalueList.size() == 0) {
            return;
        }
        // Data rows start right after the header rows; with maxdeep 3 the first selected line goes
        // to row index 3.
        int rowindex = maxdeep; // spread单元格0是第1行

        IClientViewProxy view = this.getView().getService(IClientViewProxy.class);
        // 行数
        for (int i = 0, size = selectvalueList.size() - 1; i < size; i++) {
            this.insertRow(parameter, maxdeep, selectvalueList);
        }

        // 明细报价ID集合
        Set<String> srcentryidset = new HashSet<>(selectvalueList.size());
        List<Object> quoentryidList = new ArrayList<>(selectvalueList.size());
        for (Map map : selectvalueList) {
            if (map.get("srcentryid") != null) {
                srcentryidset.add(map.get("srcentryid").toString());
            }
            if (map.get("entryid") != null) {
                quoentryidList.add(map.get("entryid").toString());
            }
        }

        // 设置默认值
        updateDefaultValue(cusColscount, costmodel, rowindex, selectvalueList.size() + maxdeep);
        this.updateValue(quoentryidList, null, srcentryidset, cusCols, selectvalueList, rowindex, cusColscount);

        Map parammap = new HashMap<>();
        // An index of -1 asks the control to auto-fit every column, and later every row, after all
        // values are in.
        parammap.put("c", new Object[]{-1});
        view.invokeControlMethod(this.getSpreadKey(), "autoFitColumns", new Object[]{parammap});
        Map rowparammap = new HashMap<>();
        rowparammap.put("r", new Object[]{-1});

        view.invokeControlMethod(this.getSpreadKey(), "autoFitRows", new Object[]{rowparammap});
    }

    // 为有默认值的叶子费用项填充默认值
    private void updateDefaultValue(int cusColscount, DynamicObject costmodel, int rowindex, int rowcount) {
        // Default values are read from the model's tree entries in collection order, and only leaf
        // entries with a non-null default produce cells.
        DynamicObjectCollection col = costmodel.getDynamicObjectCollection("treeentryentity");
        List cellList = new ArrayList<>();
        // Default columns start at the first column after the fixed custom columns.
        int colindex = cusColscount;

        for (DynamicObject entry : col) {
            if (entry.getBoolean("isleaf") && entry.get("defaultvalue") != null) {
                for (int i = rowindex; i < rowcount; i++) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("r", i);
                    params.put("c", colindex);
                    params.put("v", entry.get("defaultvalue"));
                    cellList.add(params);
                }
                // The column advances once per leaf that has a default, after its value has been
                // queued for every data row.
                colindex++;
            }
        }

        IClientViewProxy view = this.getView().getService(IClientViewProxy.class);
        Map param = new HashMap<>(8);
        param.put("cells", cellList);
        // All cells go to the control in one "updataValue" call, the method name the control is
        // invoked with here.
        view.invokeControlMethod(this.getSpreadKey(), "updataValue", new Object[]{param});
    }

    // 插入行
    private void insertRow(FormShowParameter parameter, int maxdeep, List<Map> selectvalueList) {
        IClientViewProxy view = this.getView().getService(IClientViewProxy.class);
        // The insert request passes the data-row range from maxdeep to maxdeep plus the selection
        // count, inserting below and copying the existing row style.
        Map rowsMap = new HashMap<>();
        List row = new ArrayList<>();
        row.add(maxdeep);
        row.add(selectvalueList.size() + maxdeep);
        rowsMap.put("data", row);
        rowsMap.put("dir", "bottom");
        rowsMap.put("copyStyle", true);

        view.invokeControlMethod(this.getSpreadKey(), "insertRow", new Object[]{rowsMap});
    }

    // 更新单元格
    private void updateValue(List<Object> quoentryidList, List<Object> idList, Set<String> srcentryidset,
                             LinkedHashMap<String, Object> cusCols, List<Map> selectvalueList, int rowindex, int colCount) {
        // The query returns one flattened row per tree entry of each saved cost quote bill, so
        // leaf flags and values are read per row.
        String selector = "id,quobillentryid,treeentryentity.costitem.id,treeentryentity.value,treeentryentity.id,treeentryentity.isleaf,srcbillentryid";

        // 查询已录入的成本明细报价
        DynamicObjectCollection col = this.getCostquobill(quoentryidList, idList, null, selector, "srcbillentryid,treeentryentity.id,treeentryentity.seq");
        log.info("PbdSupCostQuotationPlugIn+colindex:" + colCount);

        List cellList = new ArrayList<>();
        for (Map map : selectvalueList) {
            log.info("PbdSupCostQuotationPlugIn+供应商:" + map.get("suppliername"));
            // Fixed columns are filled in the key order of cusCols. A null value writes no cell
            // but still advances the column, so later keys keep their positions.
            int colindex = 0;
            for (String key : cusCols.keySet()) {
                if (colindex < colCount) { // 不含最大列号
                    if (map.get(key) != null) {
                        Map<String, Object> params = new HashMap<>();
                        params.put("r", rowindex);
                        params.put("c", colindex);
                        // When the row has a quote entry id, the srcentryid cell shows that id
                        // instead, so the sheet row maps back to its quote entry on save.
                        if ("srcentryid".equals(key) && map.get("entryid") != null) {
                            // 明细报价与报价单明细直接关联
                            params.put("v", map.get("entryid").toString());
                        } else {
                            params.put("v", map.get(key));
                        }
                        cellList.add(params);
                        log.info("PbdSupCostQuotationPlugIn+key:" + key);
                        log.info("PbdSupCostQuotationPlugIn+value:" + map.get(key));
                    }
                    colindex++;
                }
            }
            // 含有已经录过的数据
            LinkedHashMap<String, Object> costvalue = new LinkedHashMap<>(64);
            String entryid = null;
            if (map.get("entryid") != null) {
                entryid = map.get("entryid").toString();
            }
            for (DynamicObject entry : col) {

                // Only leaf rows that belong to this sheet row's quote entry are used; a row
                // without an entryid matches nothing.
                if (entry.getBoolean("treeentryentity.isleaf")
                        && (entry.getString("quobillentryid") != null &&
                        entry.getString("quobillentryid").equals(entryid))) {
                    costvalue.put(entry.getString("treeentryentity.id"), entry.getString("treeentryentity.value"));
                }
            }

            // Saved values continue from the column where the fixed columns stopped, which is
            // colCount when cusCols has at least that many keys.
            for (Map.Entry<String, Object> entry : costvalue.entrySet()) {
                Map<String, Object> params = new HashMap<>();
                params.put("r", rowindex);
                params.put("c", colindex);
                params.put("v", entry.getValue());
                cellList.add(params);
                colindex++;
            }
            // The next selection is written to the next sheet row, in the same order as the rows
            // the inserts created.
            rowindex++;
        }

        IClientViewProxy view = this.getView().getService(IClientViewProxy.class);
        Map param = new HashMap<>(8);
        param.put("cells", cellList);
        view.invokeControlMethod(this.getSpreadKey(), "updataValue", new Object[]{param});
    }

    @Override
    public void itemClick(ItemClickEvent itemClickEvent) {
        super.itemClick(itemClickEvent);
        String itemKey = itemClickEvent.getItemKey();

        // Neither button saves directly. Each asks the sheet for its JSON, and the sheet's
        // "invokeAction" callback passes it to the method named in "invokemethod".
        switch (itemKey) {
            case "btn_save": // 暂存,提交
                invokeSaveEvent();
                break;
            case "btn_submit":
                invokeSubmitEvent();
                break;
            default:
                break;
        }
    }

    private void invokeSubmitEvent() {
        Map<String, String> params = new HashMap<>();
        params.put("callback", "invokeAction");
        params.put("invokemethod", "actionSubmit");

        IClientViewProxy view = this.getView().getService(IClientViewProxy.class);
        view.invokeControlMethod(this.getSpreadKey(), "getSpreadJson", new Object[]{params});
    }

    private void invokeSaveEvent() {
        Map<String, String> params = new HashMap<>();
        params.put("callback", "invokeAction");
        params.put("invokemethod", "actionSave");

        IClientViewProxy view = this.getView().getService(IClientViewProxy.class);
        view.invokeControlMethod(this.getSpreadKey(), "getSpreadJson", new Object[]{params});
    }

    // 保存成本报价单
    private List<Object> saveCostquobill(String spreadJson) {
        Object quobillidobj = this.getModel().getValue("quobillid");
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long id = Long.parseLong((String) parameter.getCustomParam("costmodelid"));
        List<Map> selectvalueList = (List<Map>) parameter.getCustomParam("selectvalues");
        if (selectvalueList == null || selectvalueList.size() == 0) {
            return null;
        }

        // Selections are keyed by quote entry id so the service can match each sheet row's entry
        // id to its selection.
        Map quoentryMap = new HashMap<>(selectvalueList.size());
        for (Map<String, Object> param : selectvalueList) {
            quoentryMap.put(param.get("entryid"), param);
        }

        List<DynamicObject> list = null;
        try {
            list = PbdSupCostQuotationService.saveCostquobill(spreadJson, quoentryMap, id, quobillidobj.toString(), this.getModel().getDataEntity(), false);
        } catch (Exception e) {
            this.getView().showMessage(ResManager.loadKDString("保存成本明细报价失败。", "PbdSupCostQuotationPlugIn_0", "scm-pbd-formplugin", new Object[0]), e.getMessage(), MessageTypes.Default);
            return null;
        }

        if (list == null) {
            return null;
        }

        List<DynamicObject> newlist = new ArrayList<>(16);
        List<DynamicObject> editlist = new ArrayList<>(16);
        // An id of 0 marks a bill not yet stored. Existing bills are saved first and new ones
        // afterwards, each in its own save operation.
        for (DynamicObject bill : list) {
            if (bill.getLong("id") != 0) {
                editlist.add(bill);
                continue;
            }
            newlist.add(bill);
        }

        List<Object> ids = new ArrayList<>(list.size());
        // 保存成本明细报价单
        OperationResult result = null;
        if (editlist.size() > 0) {
            result = SaveServiceHelper.saveOperate("pbd_costquobill", editlist.toArray(new DynamicObject[0]), OperateOption.create());
        }
        // A failed update stops the method before any new bill is saved.
        if (result != null && !result.isSuccess()) {
            this.getView().showMessage(ResManager.loadKDString("保存成本明细报价失败。", "PbdSupCostQuotationPlugIn_0", "scm-pbd-formplugin", new Object[0]), result.getMessage(), MessageTypes.Default);
            return null;
        } else if (result != null) {
            ids.addAll(result.getSuccessPkIds());
        }


        if (newlist.size() > 0) {
            result = SaveServiceHelper.saveOperate("pbd_costquobill", newlist.toArray(new DynamicObject[0]), OperateOption.create());

        }

        if (result != null && !result.isSuccess()) {
            this.getView().showMessage(ResManager.loadKDString("保存成本明细报价失败。", "PbdSupCostQuotationPlugIn_0", "scm-pbd-formplugin", new Object[0]), result.getMessage(), MessageTypes.Default);
            return null;
        } else if (result != null) {
            ids.addAll(result.getSuccessPkIds());
        }

        return ids;
    }

    //保存
    public void actionSave(String spreadJson) throws ParseException {
        List<Object> ids = saveCostquobill(spreadJson);
        if (ids == null || ids.size() == 0) {
            return;
        }
        FormShowParameter parameter = this.getView().getFormShowParameter();
        LinkedHashMap<String, Object> cusCols = PbdCostModelSpreadService.getcusCols();
        List<Map> selectvalueList = (List<Map>) parameter.getCustomParam("selectvalues");
        if (selectvalueList == null || selectvalueList.size() == 0) {
            return;
        }
        // The first data row falls back to 3 and the leaf count to 0 when the page cache no longer
        // holds them.
        int rowindex = 3; // spread单元格0是第1行
        if (getPageCache().get("maxdeep") != null) {
            rowindex = Integer.parseInt(getPageCache().get("maxdeep"));
        }
        int leafcount = 0;
        if (getPageCache().get("leafcount") != null) {
            leafcount = Integer.parseInt(getPageCache().get("leafcount"));
        }
        // The cost-column start is recomputed from the JSON just submitted rather than the one
        // loaded, so it matches the sheet as saved.
        int cusColscount = PbdSupCostQuotationService.getCusColsCount(spreadJson, rowindex, leafcount, cusCols);

        this.updateValue(null, ids, null, cusCols, selectvalueList, rowindex, cusColscount);

        this.getView().showSuccessNotification(ResManager.loadKDString("暂存成功。", "PbdSupCostQuotationPlugIn_1", "scm-pbd-formplugin", new Object[0]));
    }

    //提交
    public void actionSubmit(String spreadJson) throws ParseException {
        List<Object> ids = saveCostquobill(spreadJson);
        if (ids == null || ids.size() == 0) {
            return;
        }

        DynamicObjectCollection col = this.getCostquobill(null, ids, null, "id,srcbillentryid,price,quobillentryid", null);
        Map<String, BigDecimal> priceMap = new HashMap<>();
        for (DynamicObject bill : col) {
            priceMap.put(bill.getString("quobillentryid"), bill.getBigDecimal("price"));
        }
        this.getView().returnDataToParent(priceMap);
        this.getView().close();
    }

    // 查询成本明细报价单
    private DynamicObjectCollection getCostquobill(List<Object> quoentryidList, List<Object> idList,
                                                   Set<String> srcentryidset, String selector, String orderby) {
        // The always-true 1=1 filter gives every optional condition a base to AND onto, and
        // orderby may be null.
        QFilter filter = new QFilter("1", "=", 1);
        // 成本报价单
        Object quobillidobj = this.getModel().getValue("quobillid");
        // Results are limited to the current quote bill and, below, to the current turns value
        // whenever these header fields are set.
        if (quobillidobj != null) {
            filter.and(new QFilter("quobillid", "=", quobillidobj.toString()));
        }

        if (quoentryidList != null && quoentryidList.size() > 0) {
            filter.and(new QFilter("quobillentryid", "in", quoentryidList));
        }

        if (idList != null && idList.size() > 0) {
            filter.and(new QFilter("id", "in", idList));
        }

        // With neither entry ids nor bill ids given, the id of -1 forces an empty result.
        if ((quoentryidList == null || quoentryidList.size() == 0) && (idList == null || idList.size() == 0)) {
            filter.and(new QFilter("id", "=", -1L)); // 防止全查出来
        }

        // 报价明细id
        if (srcentryidset != null && srcentryidset.size() > 0) {
            filter.and(new QFilter("srcbillentryid", "in", srcentryidset));
        }

        if (this.getModel().getValue("turns") != null) {
            QFilter tfilter = new QFilter("turns", "=", Integer.parseInt(this.getModel().getValue("turns").toString()));
            filter.and(tfilter);
        }


        return QueryServiceHelper.query("pbd_costquobill", selector,
                new QFilter[]{filter}, orderby);
    }
}
