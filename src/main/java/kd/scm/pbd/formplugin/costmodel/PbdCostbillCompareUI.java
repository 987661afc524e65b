/*
 * Shows several cost quotation bills side by side in one spreadsheet so their costs can be
 * compared. It loads a cost model whose id comes from the form's custom parameters and lays out
 * the sheet from that model. It then queries the chosen bills and writes one row per bill: the
 * supplier name, followed by the values of the bill's leaf cost items. fillrows records each
 * cell's row and column index in CostCellValueInfo objects. hideColumn and setMinPriceCell read
 * those indices, so they must run after fillrows. Finally the columns and rows are auto-fitted and
 * the sheet is locked.
 */
package kd.scm.pbd.formplugin.costmodel;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.costmodel.CostModelEntryInfo;
import kd.scm.common.costmodel.CostModelSpreadHelper;
import kd.scm.common.costmodel.PbdCostModelSpreadService;
import kd.scm.common.costmodel.PbdSupCostQuotationService;
import kd.scm.pbd.common.entity.CostCellValueInfo;

/**
 * 报价单对比界面
 **/
public class PbdCostbillCompareUI extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(PbdShowCostQuotationEdit.class);

    /**
     * Key of the spreadsheet control, used by every invokeControlMethod call in this plugin.
     */
    public String getSpreadKey() {
        return "spreadap";
    }


    @Override
    public void initialize() {
        super.initialize();
        addItemClickListeners("toolbarap");
        // Registers the object from getSpreadDataModelService as this view's ISpreadAction
        // service.
        this.getView().addService(ISpreadAction.class, this.getSpreadDataModelService());

    }
    /**
     * Subclasses can override this to supply another ISpreadAction implementation.
     */
    protected ISpreadAction getSpreadDataModelService() {
        return new SpreadDataModelImpl(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = null;
        String json = "";
        DynamicObject costmodel = null;
        parameter = this.getView().getFormShowParameter();
        // Without a costmodelid parameter the form stays empty, and nothing below runs.
        if (parameter.getCustomParam("costmodelid") == null) {
            return;
        }
        // parseLong throws NumberFormatException on a non-numeric parameter; the boxed result is
        // never null, so only the zero check can stop here.
        Long id = Long.parseLong(parameter.getCustomParam("costmodelid").toString());
        if (id == null || id.longValue() == 0L) {
            return;
        }
        this.getModel().setValue("pbdmodelid", id);
        costmodel = BusinessDataServiceHelper.loadSingleFromCache(id, "pbd_costmodel");
        if (costmodel == null) {
            return;
        }
        json = costmodel.getString("spreadjson_tag");
        int maxdeep = costmodel.getInt("maxdepth");
        IClientViewProxy view = this.getView().getService(IClientViewProxy.class);
        // By default the data columns start right after the custom columns; when spread JSON
        // exists, getCusColsCount replaces this start index using the model's depth and leaf
        // count.
        LinkedHashMap<String, Object> cusCols = PbdCostModelSpreadService.getcusCols();
        int cusColscount = cusCols.size();
        if (StringUtils.isNotBlank(json)) {
            boolean isAutospread = costmodel.getBoolean("isautospread");
            // Auto-spread models have their sheet generated from the model; otherwise the stored
            // spread JSON is sent to the client as it is.
            if (isAutospread) {
                CostModelSpreadHelper helper = new CostModelSpreadHelper(getSpreadKey());
                helper.createNewSpread(this.getView(), costmodel);
            } else {
                view.invokeControlMethod(this.getSpreadKey(), "setSpreadJson", new Object[] { json });
            }
            cusColscount = PbdSupCostQuotationService.getCusColsCount(json, maxdeep, costmodel.getInt("leafcount"), cusCols);
        }
        // The query returns one flat row per tree entry of each bill, so one bill appears on many
        // rows; ordering by srcbillentryid then seq keeps each bill's entries in tree order.
        String selector = "srcbillentryid,quobillentryid,id,treeentryentity.costitementryid,treeentryentity.costitem.id,treeentryentity.value,treeentryentity.localvalue,treeentryentity.curvalue,treeentryentity.id,treeentryentity.isleaf,supplier.name";
        Object obj = parameter.getCustomParam("costquobills");
        if (obj == null) {
            return;
        }
        Set<Long> costquobills = new HashSet(16);
        // The bill ids may arrive as a fastjson array, whose elements are parsed through toString,
        // or as a HashSet used directly; any other type leaves the set empty.
        if (obj instanceof JSONArray) {
            JSONArray costquobillarray = (JSONArray)parameter.getCustomParam("costquobills");
            Iterator costquobillIterator = costquobillarray.iterator();

            while(costquobillIterator.hasNext()) {
                Object costquobill = costquobillIterator.next();
                costquobills.add(Long.parseLong(costquobill.toString()));
            }
        } else if (obj instanceof HashSet) {
            costquobills = (Set)parameter.getCustomParam("costquobills");
        }

        DynamicObjectCollection col = this.getCostquobill(costquobills, selector, "srcbillentryid,treeentryentity.seq");
        Map<Long, List<CostCellValueInfo>> costvaluemap = this.fillrows(parameter, maxdeep, costmodel, col, costquobills,cusColscount);
        // Column hiding reads one bill's list only. Its hide flags come from the model entries, so
        // each bill gives the same result while bills share the same leaf items.
        if (costvaluemap != null && costvaluemap.size() > 0) {
            this.hideColumn(costvaluemap.values().iterator().next());
        }
        this.setMinPriceCell(costvaluemap);
        Map parammap = new HashMap<>();
        parammap.put("c", new Object[]{-1});
        view.invokeControlMethod(this.getSpreadKey(), "autoFitColumns", new Object[]{parammap});
        view.invokeControlMethod(this.getSpreadKey(), "autoFitRows", new Object[]{parammap});
        Map lockMap = new HashMap<>();
        lockMap.put("si", new Object[]{0});
        view.invokeControlMethod(this.getSpreadKey(), "lockSheet", new Object[]{lockMap});
    }


    /**
     * 获取每个id中的第i个属性的最小值并将对应单元格背景置为绿色
     * @param costvaluemap
     */
    private void setMinPriceCell(Map<Long, List<CostCellValueInfo>> costvaluemap){
        Map<Long, List<CostCellValueInfo>> groupedByCostItemEntryId = new HashMap<>();
        for (Map.Entry<Long, List<CostCellValueInfo>> entry : costvaluemap.entrySet()) {
            List<CostCellValueInfo> costValueInfos = entry.getValue();
            for (CostCellValueInfo costValueInfo : costValueInfos) {
                // 过滤条件：只处理 subtotal 或 total 为 true 的对象
                if (costValueInfo.isSubtotal() || costValueInfo.isTotal()) {
                    // 获取 costitementryid
                    Long costitementryid = costValueInfo.getCostitementryid();
                    if (costitementryid != null) {
                        // 按 costitementryid 分组
                        groupedByCostItemEntryId.computeIfAbsent(costitementryid, k -> new ArrayList<>()).add(costValueInfo);
                    }
                }
            }
        }
        List<CostCellValueInfo> minPriceList = new ArrayList<>();
        for (Map.Entry<Long, List<CostCellValueInfo>> groupEntry : groupedByCostItemEntryId.entrySet()) {
            List<CostCellValueInfo> group = groupEntry.getValue();
            // 确保组内至少有一个对象
            if (!group.isEmpty()) {
                // The loop starts at index 0, so the first cell compares equal to itself and the
                // tie list is never empty. Example: values 100, 80, 80 give [100], then [80a]
                // after the clear, then [80a, 80b].
                CostCellValueInfo minCostValueInfo = group.get(0);
                List<CostCellValueInfo> minPriceListold = new ArrayList<>();
                // 遍历组内的所有对象，找到 value 最小的对象
                Object minvalue = minCostValueInfo.getValue();
                for (int i = 0; i < group.size(); i++) {
                    CostCellValueInfo current = group.get(i);
                    if (compareValue(current.getValue(), minvalue) < 0) {
                        minvalue =  current.getValue();
                        minPriceListold.clear();
                        minPriceListold.add(current);
                    }
                    // 相同的最小值，添加到集合
                    else if (compareValue(current.getValue(), minvalue) == 0) {
                        minPriceListold.add(current);
                    }
                }
                if (minPriceListold.size() > 0) {
                    minPriceList.addAll(minPriceListold);
                }
            }
        }
        setMinPriceCellBackgroundColor(minPriceList);
    }


    /**
     * 设置背景颜色
     */
    private void setMinPriceCellBackgroundColor(List<CostCellValueInfo> minPriceList) {
        // 判空逻辑，防止空指针异常
        if (minPriceList == null || minPriceList.isEmpty()) {
            return;
        }

        List<Map<String, Object>> dataList = new ArrayList<>(8);
        for (CostCellValueInfo costValueInfo : minPriceList) {
            Map<String, Object> dataMap = new HashMap<>();
            Map<String, Object> rangeMap = new HashMap<>();
            // Each lowest cell becomes its own 1x1 range, at the row and column recorded in
            // fillrows.
            rangeMap.put("r", costValueInfo.getRowIndex());
            rangeMap.put("c", costValueInfo.getColumnIndex());
            rangeMap.put("rc", 1);
            rangeMap.put("cc", 1);

            //设置成绿色
            Map<String, Object> styleMap = new HashMap<>();
            styleMap.put("bkc", "#C6E0B4");

            dataMap.put("range", new Map[]{rangeMap});
            dataMap.put("style", styleMap);
            dataList.add(dataMap);
        }

        // 构建所需的参数数据结构
        Map<String, Object> paramData = new HashMap<>();
        paramData.put("data", dataList.toArray(new Map[0]));

        // 调用表格控件设置单元格样式
        IClientViewProxy view = this.getView().getService(IClientViewProxy.class);
        view.invokeControlMethod(this.getSpreadKey(), "setCellStyle", new Object[]{paramData});
    }

    /**
     * Orders two values for the lowest-value search. A null sorts after any non-null, so a null
     * wins only when the whole group is null. Numbers compare as doubles. Two strings are parsed
     * as doubles and fall back to string order if either fails to parse. Example: "9" vs "10"
     * gives -1 numerically, where string order would put "9" after "10". Mixed types compare by
     * toString. fillrows stores strings, so the string branch is the usual one.
     */
    private int compareValue(Object value1, Object value2) {
        if (value1 == null && value2 == null) {
            return 0;
        } else if (value1 == null) {
            return 1;
        } else if (value2 == null) {
            return -1;
        }

        if (value1 instanceof Number && value2 instanceof Number) {
            double d1 = ((Number) value1).doubleValue();
            double d2 = ((Number) value2).doubleValue();
            return Double.compare(d1, d2);
        } else if (value1 instanceof String && value2 instanceof String) {
            try {
                Double d1 = Double.parseDouble((String) value1);
                Double d2 = Double.parseDouble((String) value2);
                return Double.compare(d1, d2);
            } catch (NumberFormatException e) {
                return ((String) value1).compareTo((String) value2);
            }
        } else {
            return value1.toString().compareTo(value2.toString());
        }
    }

    /**
     * Builds one single-column range for each cell flagged as hidden, i.e. each cost item that is
     * not price comparable. The call is sent even when no column is flagged.
     */
    private void hideColumn(List<CostCellValueInfo> costValueInfos) {
        List rangMaps = new ArrayList(64);
        Map data = new HashMap(4);
        Iterator infoIterator = costValueInfos.iterator();

        while(infoIterator.hasNext()) {
            CostCellValueInfo info = (CostCellValueInfo)infoIterator.next();
            if (info.isHide()) {
                Map rangMap = new HashMap(4);
                rangMap.put("index", info.getColumnIndex());
                rangMap.put("count", 1);
                rangMaps.add(rangMap);
            }
        }

        data.put("isUndo", true);
        data.put("data", rangMaps.toArray(new Object[rangMaps.size()]));
        IClientViewProxy view = this.getView().getService(IClientViewProxy.class);
        view.invokeControlMethod(this.getSpreadKey(), "hideColumn", new Object[]{data});
    }

    /**
     * Called once for each bill after the first, with the same arguments each time; the parameter
     * argument is not read.
     */
    private void insertRow(FormShowParameter parameter, int maxdeep, int size) {
        IClientViewProxy view = this.getView().getService(IClientViewProxy.class);
        Map rowsMap = new HashMap();
        List row = new ArrayList();
        row.add(maxdeep);
        row.add(size + maxdeep);
        rowsMap.put("data", row);
        rowsMap.put("dir", "bottom");
        rowsMap.put("copyStyle", true);
        view.invokeControlMethod(this.getSpreadKey(), "insertRow", new Object[]{rowsMap});
    }

    private Map<Long, List<CostCellValueInfo>> fillrows(FormShowParameter parameter, int maxdeep,
                                                        DynamicObject costmodel, DynamicObjectCollection col, Set<Long> costquobills,int cusColscount) {
        int i = 0;

        // Inserts size minus one rows. For example, 3 bills lead to 2 insertRow calls.
        for(int size = costquobills.size() - 1; i < size; ++i) {
            this.insertRow(parameter, maxdeep, costquobills.size());
        }

        DynamicObjectCollection costmodelentrycol = costmodel.getDynamicObjectCollection("treeentryentity");
        // Maps each model tree entry id to its entry info, so each quotation entry can find its
        // item type and comparability.
        Map<Long, CostModelEntryInfo> costModelEntryMap = new HashMap(costmodelentrycol.size());
        Iterator modelEntryIterator = costmodelentrycol.iterator();

        while(modelEntryIterator.hasNext()) {
            DynamicObject entry = (DynamicObject)modelEntryIterator.next();
            CostModelEntryInfo costModelEntryInfo = PbdCostModelSpreadService.createEntryInfo(entry, costmodel.getInt("maxdepth"));
            costModelEntryMap.put(entry.getLong("id"), costModelEntryInfo);
        }

        LinkedHashMap<String, Object> cusCols = PbdCostModelSpreadService.getcusCols();
        int rowindex = maxdeep;
        IClientViewProxy view = this.getView().getService(IClientViewProxy.class);
        Map<Long, List<CostCellValueInfo>> costvaluemap = new HashMap(16);
        Map data = new HashMap();
        Map range = new HashMap();
        // Applies the "@" format to the custom columns (0 up to cusCols.size()) of the first data
        // row, which is row maxdeep, below the header rows.
        range.put("r", maxdeep);
        range.put("c", 0);
        range.put("rc", 1);
        range.put("cc", cusCols.size());
        Map style = new HashMap();
        style.put("fm", "@");
        data.put("range", new Map[]{range});
        data.put("style", style);
        Map paramdata = new HashMap();
        paramdata.put("data", new Object[]{data});
        view.invokeControlMethod(this.getSpreadKey(), "setCellStyle", new Object[]{paramdata});
        Map supplierMap = new HashMap();

        // Each query row is one tree entry of one bill. Values build up per bill id in
        // costvaluemap, and the supplier name is kept per bill for the first column.
        for (DynamicObject entry : col) {
            supplierMap.put(entry.getLong("id"), entry.getString("supplier.name"));
            List<CostCellValueInfo> costvalues = costvaluemap.get(entry.getLong("id"));
            // A bill's list is stored even when it has only non-leaf entries, so every queried
            // bill has an entry in the map, even if it is empty.
            if (costvalues == null) {
                costvalues = new ArrayList(64);
            }
            // 只取叶子节点的值
            if (entry.getBoolean("treeentryentity.isleaf")) {
                CostModelEntryInfo costModelEntryInfo = costModelEntryMap.get(entry.getLong("treeentryentity.costitementryid"));
                CostCellValueInfo costvalue = new CostCellValueInfo();
                if (costModelEntryInfo != null) {
                    String itemtype = costModelEntryInfo.getItemtype();
                    costvalue.setHide(!costModelEntryInfo.isPricecomparable());
                    costvalue.setCostitementryid(entry.getLong("treeentryentity.costitementryid"));
                    // Item type "9" marks a subtotal and "11" a total; only these cells take part
                    // in the lowest-value highlighting.
                    if ("9".equals(itemtype)) {
                        costvalue.setSubtotal(true);
                    } else if ("11".equals(itemtype)) {
                        costvalue.setTotal(true);
                    }

                    if ("6".equals(itemtype)) {
                        costvalue.setValue(entry.getString("treeentryentity.value"));
                        costvalues.add(costvalue);
                    } else if (!"2".equals(itemtype) && !"3".equals(itemtype) && !"9".equals(itemtype) && !"11".equals(itemtype)) {
                        costvalue.setValue(entry.getString("treeentryentity.value"));
                        costvalues.add(costvalue);
                    } else {
                        // Types 2, 3, 9 and 11 show curvalue when it is non-zero, with trailing
                        // zeros stripped (12.500 becomes "12.5"); otherwise they fall back to the
                        // raw value.
                        BigDecimal curvalue;
                        if (BigDecimal.ZERO.compareTo(entry.getBigDecimal("treeentryentity.curvalue")) != 0) {
                            curvalue = entry.getBigDecimal("treeentryentity.curvalue");
                            costvalue.setValue(curvalue.stripTrailingZeros().toPlainString());
                        } else {
                            costvalue.setValue(entry.getString("treeentryentity.value"));
                        }

                        costvalues.add(costvalue);
                    }
                } else {
                    // An entry missing from the model is shown but never hidden. It has no cost
                    // item entry id, so it is never grouped for highlighting.
                    costvalue.setValue(entry.getString("treeentryentity.value"));
                    costvalues.add(costvalue);
                }
            }

            costvaluemap.put(entry.getLong("id"), costvalues);
        }

        List cellList = new ArrayList(16);
        Map<String, Object> nameparams = new HashMap(8);
        nameparams.put("r", 0);
        nameparams.put("c", 0);
        // 供应商
        nameparams.put("v", ResManager.loadKDString("供应商", "PbdShowCostQuotationEdit_0", "scm-pbd-formplugin", new Object[0]));
        cellList.add(nameparams);

        // Rows follow the iteration order of the bill id set, not the query order. Each bill gets
        // the next row, starting at maxdeep. Example: with maxdeep 2 and cusColscount 3, the first
        // bill's leaf values go to row 2, columns 3, 4, 5 and so on.
        for (Long costquobillid : costquobills) {
            List<CostCellValueInfo> costvalues = costvaluemap.get(costquobillid);
            int colindex = cusColscount;
            Map<String, Object> supplierparams = new HashMap();
            supplierparams.put("r", rowindex);
            supplierparams.put("c", 0);
            supplierparams.put("v", supplierMap.get(costquobillid));
            cellList.add(supplierparams);

            for (CostCellValueInfo value : costvalues) {
                Map<String, Object> params = new HashMap();
                params.put("r", rowindex);
                params.put("c", colindex);
                params.put("v", value.getValue());
                // The recorded position is what hideColumn and setMinPriceCell later use to
                // address this cell.
                value.setColumnIndex(colindex);
                value.setRowIndex(rowindex);
                cellList.add(params);
                ++colindex;
            }
            ++rowindex;
        }

        Map param = new HashMap(8);
        param.put("cells", cellList);
        // Sends all cell values in a single client call, using the control method name as spelled
        // here.
        view.invokeControlMethod(this.getSpreadKey(), "updataValue", new Object[]{param});
        return costvaluemap;
    }

    /**
     * Returns the name of the record whose number equals id when the entity has a name property;
     * otherwise it returns the id itself and logs an error. A blank id or entity name gives an
     * empty string, and only NumberFormatException is caught.
     */
    private String getBasedataName(String id, String billname) {
        String name = "";
        if (!StringUtils.isBlank(id) && !StringUtils.isBlank(billname)) {
            try {
                DynamicObject basedata = BusinessDataServiceHelper.newDynamicObject(billname);
                DataEntityPropertyCollection properties = basedata.getDataEntityType().getProperties();
                if (properties.containsKey("name")) {
                    QFilter filter = new QFilter("number", "=", id);
                    DynamicObject data = QueryServiceHelper.queryOne(billname, "name", new QFilter[]{filter});
                    name = data.getString("name");
                } else {
                    name = id;
                    log.error("基础资料无name属性：" + billname);
                }
            } catch (NumberFormatException ee) {
                log.error(ee);
            }

            return name;
        } else {
            return name;
        }
    }

    /**
     * Queries only the bills whose id is in the given set, with the given fields and ordering.
     */
    private DynamicObjectCollection getCostquobill(Set<Long> costquobillset, String selector, String orderby) {
        QFilter filter = new QFilter("id", "in", costquobillset);
        return QueryServiceHelper.query("pbd_costquobill", selector, new QFilter[]{filter}, orderby);
    }



}
