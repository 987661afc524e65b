/*
 * Shows several cost quotation bills side by side in a spreadsheet control, laid out from a cost
 * model's saved spread JSON. afterCreateNewData reads the model id from the form's custom
 * parameters, loads the model, puts its layout into the control and then hands off to fillrows.
 * fillrows inserts rows below the header rows, queries the quotations' tree entries, and writes
 * each supplier name in column 0 and its leaf cost values from column cusCols.size() onward. All
 * of these values go to the control in one updataValue call. getBasedataName turns stored
 * base-data ids into names for entries whose item type is "6".
 */
package kd.scm.pbd.formplugin.costmodel;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.costmodel.CostModelEntryInfo;
import kd.scm.common.costmodel.PbdCostModelSpreadService;

public class PbdShowCostQuotationEdit extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(PbdShowCostQuotationEdit.class);

    /**
     * Key of the spreadsheet control that every invokeControlMethod call in this class targets.
     */
    public String getSpreadKey(){
        return "spreadap";
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        String json = "";
        DynamicObject costmodel = null;
        // Row index where quotation rows begin, below the layout's header rows; with 3 the first
        // supplier lands in the fourth row, counting from zero.
        int maxdeep = 3;

        FormShowParameter parameter = getView().getFormShowParameter();
        Long id = Long.parseLong((String) parameter.getCustomParam("costmodelid"));
        //传入的成本模型id
        if(id != null && id.longValue() != 0l){
            // The id is written to the pbdmodelid field before the model is loaded, so it is set
            // even when no model is found.
            getModel().setValue("pbdmodelid",id);
            //加载成本模型单据
            costmodel = BusinessDataServiceHelper.loadSingleFromCache(id, "pbd_costmodel");
            // Returning here leaves the spread empty when no pbd_costmodel record has this id.
            if(costmodel == null) return;
            //读取成本模型的表格json
            json = costmodel.getString("spreadjson_tag");
        }

        // A null model reaches this point only when the id was zero, and then nothing is shown.
        if(costmodel == null) return;
        //加载表格模板
        if(StringUtils.isNotBlank(json)){
            IClientViewProxy view = getView().getService(IClientViewProxy.class);
            view.invokeControlMethod(getSpreadKey(), "setSpreadJson", new Object[] { json });
        }
        fillrows(parameter,maxdeep,costmodel);
    }

    private void fillrows(FormShowParameter parameter,int maxdeep,DynamicObject costmodel) {
        //第一行第一列为固定中文"供应商"，每张报价单占一行：
        // 首列为供应商名称，之后依次填入叶子成本项目的内容
        DynamicObjectCollection costmodelentrycol =  costmodel.getDynamicObjectCollection("treeentryentity");
        // Model tree entries are indexed by entry id so each quotation entry can find its model
        // entry through costitementryid; the model's maxdepth is passed to every
        // CostModelEntryInfo.
        Map<Long,CostModelEntryInfo> costModelEntryMap = new HashMap<>(costmodelentrycol.size());
        for(DynamicObject entry : costmodelentrycol){
            CostModelEntryInfo costModelEntryInfo = PbdCostModelSpreadService.createEntryInfo(entry,costmodel.getInt("maxdepth"));
            costModelEntryMap.put(entry.getLong("id"),costModelEntryInfo);
        }
        // Its size is used both as the width of the styled range and as the first column for cost
        // values.
        LinkedHashMap<String,Object> cusCols = PbdCostModelSpreadService.getcusCols();

        //获取传入的成本报价单id
        Object obj = parameter.getCustomParam("costquobills");
        Set<Long> costquobills = new HashSet<>(16);
        if(obj instanceof JSONArray){
            JSONArray costquobillarray =  (JSONArray) parameter.getCustomParam("costquobills");
            for(Object id : costquobillarray){
                costquobills.add(Long.parseLong(id.toString()));
            }
        }else if(obj instanceof HashSet){
            costquobills = (Set<Long>) obj;
        }
        //处理行列数据
        int rowindex = maxdeep;
        IClientViewProxy view = getView().getService(IClientViewProxy.class);
        //插入报价单行
        Map rowsMap = new HashMap();
        List row = new ArrayList();
        row.add(maxdeep);
        row.add(costquobills.size() +1);
        rowsMap.put("data", row);
        rowsMap.put("copyStyle", true);
        rowsMap.put("dir", "bottom");
        Map data = new HashMap();
        //指定单元格范围
        Map range = new HashMap();
        range.put("r", maxdeep);
        range.put("c", 0);
        range.put("rc", 1);
        range.put("cc", cusCols.size());
        //指定单元格样式
        Map style = new HashMap();
        style.put("fm", "@");
        data.put("range", new Map[] {range});
        data.put("style", style);
        Map paramdata = new HashMap();
        paramdata.put("data", new Object[] {data});
        // setCellStyle runs before insertRow, which is sent with copyStyle true.
        view.invokeControlMethod(getSpreadKey(), "setCellStyle", new Object[] {paramdata});
        view.invokeControlMethod(getSpreadKey(), "insertRow", new Object[] {rowsMap});
        String selector = "id,treeentryentity.costitementryid,treeentryentity.costitem.id,treeentryentity.value,treeentryentity.id,treeentryentity.isleaf,supplier.name";
        Map<Long,List<Object>> costvaluemap = new HashMap<>(16) ;
        // One record comes back per tree entry of each bill, sorted by srcbillentryid and then
        // entry seq, so leaf values are appended in entry order.
        DynamicObjectCollection col = getCostquobill(costquobills,selector,"srcbillentryid,treeentryentity.seq");
        Map supplierMap = new HashMap();
        // Records for the same bill share one list in costvaluemap; non-leaf entries add nothing
        // but still register the bill and its supplier, so a bill with no leaves still gets a row
        // holding only the supplier name.
        for(DynamicObject entry : col){
            supplierMap.put(entry.getLong("id"),entry.getString("supplier.name"));
            List<Object> costvalues =costvaluemap.get(entry.getLong("id"));
            if(costvalues == null ){
                costvalues = new ArrayList<>(64);
            }
            if(entry.getBoolean("treeentryentity.isleaf")){
                CostModelEntryInfo costModelEntryInfo = costModelEntryMap.get(entry.getLong("treeentryentity.costitementryid"));
                if(costModelEntryInfo != null){
                    // Item type "6" values hold a base-data id of the entity named by
                    // getBizobject, so the id is swapped for that record's name; other types, and
                    // entries with no match in the model, keep the raw stored value.
                    if("6".equals(costModelEntryInfo.getItemtype())){
                        String billname = costModelEntryInfo.getBizobject();
                        String name = getBasedataName(entry.getString("treeentryentity.value"),billname);
                        costvalues.add(name);
                    }else{
                        costvalues.add(entry.getString("treeentryentity.value"));
                    }
                }else{ //成本模型中找不到对应分录
                    costvalues.add(entry.getString("treeentryentity.value"));
                }
            }
            costvaluemap.put(entry.getLong("id"),costvalues);
        }

        //改标题
        List cellList = new ArrayList(16);
        Map<String, Object> nameparams = new HashMap<>();
        nameparams.put("r", 0);
        nameparams.put("c", 0);
        nameparams.put("v", ResManager.loadKDString("供应商", "PbdShowCostQuotationEdit_0","scm-pbd-formplugin", new Object[0]));
        cellList.add(nameparams);
        // Rows follow the iteration order of the set, not the query's sort, and rowindex moves
        // down only for bills that produced a row.
        for(Long costquobillid:costquobills){
            List costvalues = costvaluemap.get(costquobillid);
            // An id that matches no stored bill (e.g. a deleted one) gets no row.
            if (costvalues == null) {
                continue;
            }
            // Each row restarts at column cusCols.size(): with 4 there, a bill's values go to
            // columns 4, 5, 6 and so on, one per leaf entry.
            int colindex = cusCols.size();
            //写供应商名称
            Map<String, Object> supplierparams = new HashMap<>();
            supplierparams.put("r", rowindex);
            supplierparams.put("c", 0);
            supplierparams.put("v", supplierMap.get(costquobillid));
            cellList.add(supplierparams);
            for(Object value:costvalues){
                Map<String, Object> params = new HashMap<>();
                params.put("r", rowindex);
                params.put("c", colindex);
                params.put("v", value);
                cellList.add(params);
                colindex ++;
            }
            rowindex ++;
        }
        Map param = new HashMap(8);
        param.put("cells", cellList);
        view.invokeControlMethod(getSpreadKey(), "updataValue", new Object[] { param });
    }

    //数据库来源的基础资料
    private String getBasedataName(String id, String billname) {
        String name = "";
        if(StringUtils.isBlank(id) || StringUtils.isBlank(billname)) return id;
        try{
            //取name属性
            DynamicObject basedata = BusinessDataServiceHelper.newDynamicObject(billname);
            DataEntityPropertyCollection properties = basedata.getDataEntityType().getProperties();

            if (properties.containsKey("name")) {
                Long bid = Long.parseLong(id);
                QFilter filter = new QFilter("id", "=", bid);
                DynamicObjectCollection data =
                    QueryServiceHelper.query(billname, "name", new QFilter[] {filter});
                if (data != null && data.size() > 0){
                    name = data.get(0).getString("name");
                }else{
                    name = id;
                }
            } else {
                name = id;
                log.error("基础资料无name属性：" + billname);
            }
        }catch (NumberFormatException ee){
            log.error(ee);
            name = id;
        }
        return name;
    }

    /**
     * Fetches the selector fields for the pbd_costquobill records whose id is in the set, sorted
     * by orderby.
     */
    private DynamicObjectCollection getCostquobill(Set<Long> costquobillset,String selector,String orderby) {
        QFilter filter = new QFilter("id","in",costquobillset);
        return QueryServiceHelper.query("pbd_costquobill", selector, new QFilter[] {filter},orderby);
    }

}
