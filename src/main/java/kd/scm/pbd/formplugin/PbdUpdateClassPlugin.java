/*
 * Refreshes the goods-class table (mdr_goodsclass) for an e-commerce source that the user picks in
 * an entry grid. When the form opens, one grid row is built for each source passed in. A
 * successful save then routes on the first selected row's source to one of three paths: a full
 * rebuild from the remote category API, an integration trigger with a progress dialog, or a
 * per-number update through PbdMallGoodsServiceHelper. The integration path keeps the source in
 * the page cache so that closedCallBack can count level-3 classes with no pbd_goodscategory
 * record, and confirmCallBack closes the form once the user accepts that summary. The full rebuild
 * reads the existing flags, fetches three levels, deletes the classes under the fixed standard id
 * and saves the rebuilt tree.
 */
package kd.scm.pbd.formplugin;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.helper.apiconnector.api.ApiAccessor;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;
import kd.scm.common.jd.errorcode.JDAPIErrorCode;
import kd.scm.common.jd.util.JDAccessTokenUtil;
import kd.scm.common.jd.util.JDHttpsUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.pbd.business.PbdMallGoodsServiceHelper;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class PbdUpdateClassPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(PbdUpdateClassPlugin.class);
    /**
     * Entity that closedCallBack queries to count the category records already kept for a source.
     */
    private static final String PBDGOODSCATEGORY = "pbd_goodscategory";
    /**
     * 更新
     */
    private static final String SAVE = "save";
    /**
     * Source codes compared with the source field of the first selected grid row. "2" can reach
     * every update path, and "7" can reach only the per-number update.
     */
    private static final String TWO = "2";
    private static final String SEVEN = "7";

    /**
     * Callback id of the summary confirm. Only a Yes result under this id closes the form.
     */
    private static final String CONFIRM = "confirm";
    /**
     * Action id of the progress dialog's close callback. closedCallBack ignores every other action
     * id.
     */
    private static final String UPDATE = "update";


    /**
     * Fills the entry grid for a new form. The "source" custom parameter is read as a list, and
     * each element becomes one row through toString, with its display name from
     * EcApiUtil.getMalName. For example, sources ["2","7"] give rows 0 and 1. All rows are added
     * in one batchCreateNewEntryRow call, and then the class field gets a prompt text asking the
     * user to choose a platform.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        List<String> sourceList = (List<String>) param.get("source");
        Object[] array = sourceList.toArray();
        List<String> list = new ArrayList<String>(array.length);
        for (int i = 0; i < array.length; i++) {
            list.add(array[i].toString());
        }
        TableValueSetter vs = new TableValueSetter();
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        for (int i = 0; i < list.size(); i++) {
            vs.set("name", EcApiUtil.getMalName(list.get(i)), i);
            vs.set("source", list.get(i), i);
        }
        model.batchCreateNewEntryRow("entryentity", vs);
        model.setValue("class", ResManager.loadKDString("请选择电商平台。", "PbdUpdateClassPlugin_6", "scm-pbd-formplugin", new Object[0]));
    }

    /**
     * Acts only on a successful save. Only the first selected grid row decides the path, so other
     * selected rows are ignored. With no row selected, a tip is shown and nothing is updated.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        if (null == result || !result.isSuccess()) {
            return;
        }
        String key = args.getOperateKey();
        if (SAVE.equals(key)) {
            List<DynamicObject> selectedRows = getSelectObject(this.getView(), "entryentity");
            if (selectedRows.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择电商分类。", "PbdUpdateClassPlugin_2", "scm-pbd-formplugin", new Object[0]));
                return;
            }

            // For source "2", the default mall version chooses between the direct rebuild and the
            // integration path.
            boolean defaultMalVersion = MalOrderUtil.getDefaultMalVersion();
            // Comma-separated category numbers typed by the user. A blank value selects a
            // whole-tree refresh, and a non-blank value updates only those numbers.
            String categoryNumberStr = (String) this.getModel().getValue("categorynumbers");
            DynamicObject dynamicObject = selectedRows.get(0);
            String source = (String) dynamicObject.get("source");
            switch (source) {
                case TWO:
                    if (!defaultMalVersion) {
                        //京东
                        if (updateCategorys()) {
                            this.getView().showSuccessNotification(ResManager.loadKDString("更新成功。", "PbdUpdateClassPlugin_3", "scm-pbd-formplugin", new Object[0]));
                        }
                    } else {// 集成云
                        if (StringUtils.isBlank(categoryNumberStr)) {
                            Map<String, Object> params = new HashMap<>(2);
                            // 页号 默认从1开始
                            params.put("pageNo", 1);
                            // 每页数量
                            params.put("pageSize", 5000);
                            // Cached because closedCallBack runs only after the progress dialog
                            // closes, and it needs to know which source to count.
                            getPageCache().put("malsource", String.valueOf(source));
                            // 调用集成云触发器
                            Map<String, Object> invokeTrigger = ApiAccessor.invokeTrigger("KD_SRM_MAL_GETCATEGORYS(JD-CQ)", params);
                            // The trigger's execution number is passed to the progress page so it
                            // can follow that run.
                            String number = invokeTrigger.get("execution_number").toString();
                            log.info(invokeTrigger.toString());
                            // 新建弹窗
                            Map<String, Object> paramMap = new HashMap<>(1);
                            paramMap.put("number", number);
                            // Closing this modal dialog returns to closedCallBack with action id
                            // UPDATE.
                            OpenFormUtil.openDynamicPage(this.getView(), "pbd_progress", ShowType.Modal, paramMap, new CloseCallBack(this, UPDATE));
                        } else {
                            updateClassByNumbers(categoryNumberStr, source);
                        }
                    }
                    break;
                case SEVEN:
                    // Source "7" has no whole-tree refresh, so blank numbers only produce a tip.
                    if (StringUtils.isBlank(categoryNumberStr)) {
                        this.getView().showTipNotification(ResManager.loadKDString("不支持集成云调用。", "PbdUpdateClassPlugin_4", "scm-pbd-formplugin", new Object[0]));
                        return;
                    }
                    updateClassByNumbers(categoryNumberStr, source);
                    break;
                default:
                    this.getView().showTipNotification(ResManager.loadKDString("不支持集成云调用。", "PbdUpdateClassPlugin_4", "scm-pbd-formplugin", new Object[0]));
                    break;
            }
        }
    }

    /**
     * Checks all the input before updating anything. More than five numbers, a blank element, or
     * one that Long.parseLong rejects stops with a tip. String.split drops trailing empty strings,
     * so "101,202," passes as two numbers, while ",101" and "101,,202" fail on the blank element.
     * Each number then goes to getOrCreateCategory; a result with item1 0 and item2 false counts
     * as failed. All failures are listed in one error, and otherwise one success tip is shown.
     */
    private void updateClassByNumbers(String categoryNumberStr, String platform) {

        List<String> failedNumberList = new ArrayList<>(16);
        String[] categoryNumberArray = categoryNumberStr.split(",");

        if (categoryNumberArray.length > 5) {
            this.getView().showTipNotification(ResManager.loadKDString("每次最多支持更新5个分类。", "PbdUpdateClassPlugin_7", "scm-pbd-formplugin", new Object[0]));
            return;
        }

        for (String classNumber : categoryNumberArray) {
            if (StringUtils.isBlank(classNumber)) {
                this.getView().showTipNotification(ResManager.loadKDString("输入格式错误，请检查格式。", "PbdUpdateClassPlugin_8", "scm-pbd-formplugin", new Object[0]));
                return;
            }
            if (!isEnableConvertToLong(classNumber)) {
                this.getView().showTipNotification(ResManager.loadKDString("输入格式错误，请检查格式。", "PbdUpdateClassPlugin_8", "scm-pbd-formplugin", new Object[0]));
                return;
            }
        }

        for (String categoryNumber : categoryNumberArray) {
            Tuple<Long, Boolean> tuple = PbdMallGoodsServiceHelper.getOrCreateCategory(categoryNumber, platform);
            if (tuple.item1 == 0 && !tuple.item2) {
                failedNumberList.add(categoryNumber);
            }
        }
        if (failedNumberList.size() > 0) {
            // Joins the failed numbers and trims the last comma. For example, ["5","9"] builds
            // "5,9," and shows "5,9".
            StringBuilder sb = new StringBuilder();
            for (String number : failedNumberList) {
                sb.append(number).append(",");
            }
            this.getView().showErrorNotification(ResManager.loadKDString("以下分类编码更新失败：{0}。", "PbdUpdateClassPlugin_9", "scm-pbd-formplugin", new Object[]{sb.substring(0, sb.length() - 1)}));
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("更新成功。", "PbdUpdateClassPlugin_3", "scm-pbd-formplugin", new Object[0]));
        }
    }

    /**
     * Accepts exactly what Long.parseLong accepts. "12" and "-3" pass, while "1.5", " 12" and
     * values beyond the long range fail.
     */
    private boolean isEnableConvertToLong(String numberStr) {
        try {
            Long.parseLong(numberStr);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }

    }


    /**
     * Rebuilds the class tree under the fixed standard id. Existing enable and home-page flags are
     * read first so they carry over, and level-3 mappings to self-built classes are kept in
     * malMap. Levels 0 to 2 are fetched in order, and only after all three succeed are the old
     * rows deleted and the new ones saved. It returns false, with the table untouched, as soon as
     * any level comes back null.
     */
    private boolean updateCategorys() {
        //1.获取原有更新中的分类信息
        ORM orm = ORM.create();
        List<String> enableNumberList = new ArrayList<>();
        List<String> isHomeNumberList = new ArrayList<>();
        DataSet enableDataSet = null;
        DataSet isHomeDataSet = null;
        DataSet detailDataSet = null;
        DynamicObjectCollection isHomedetailCols = null;
        try {
            QFilter enableFilter = new QFilter("enable", QCP.equals, "0");
            // Numbers whose enable is "0" are remembered, so rebuilt rows with the same number
            // stay at "0".
            enableDataSet = getOrderDataSet(enableFilter);
            if (enableDataSet != null) {
                // Each dataset is copied and the copy is turned into plain objects. The resulting
                // lists stay usable after the finally block closes every dataset.
                detailDataSet = enableDataSet.copy();
            }
            DynamicObjectCollection enabledetailCols = orm.toPlainDynamicObjectCollection(detailDataSet);
            if (enabledetailCols.size() > 0) {
                enableNumberList = DynamicObjectUtil.getProVal2List(enabledetailCols.toArray(new DynamicObject[0]), "number");
            }
            //分类库表
            QFilter isHomeFilter = new QFilter("isonhomepage", QCP.equals, "1");
            // Numbers flagged for the home page keep that flag after the rebuild.
            isHomeDataSet = getOrderDataSet(isHomeFilter);
            if (isHomeDataSet != null) {
                if (detailDataSet != null) {
                    // The earlier copy is closed before the variable is reused for the home-page
                    // copy.
                    detailDataSet.close();
                }
                detailDataSet = isHomeDataSet.copy();
            }
            isHomedetailCols = orm.toPlainDynamicObjectCollection(detailDataSet);
        } finally {
            if (enableDataSet != null) {
                enableDataSet.close();
            }
            if (isHomeDataSet != null) {
                isHomeDataSet.close();
            }
            if (detailDataSet != null) {
                detailDataSet.close();
            }
        }

        if (isHomedetailCols.size() > 0) {
            isHomeNumberList = DynamicObjectUtil.getProVal2List(isHomedetailCols.toArray(new DynamicObject[0]), "number");
        }

        // 2.获取自建分类3级的分类
        QFilter filter = new QFilter("standard", QCP.equals,
                Long.parseLong("944842054167432192"))
                .and(new QFilter("level", QCP.equals, Integer.parseInt("3")))
                .and(new QFilter("selfclassification", QCP.not_equals, ResManager.loadKDString("未对应", "PbdUpdateClassPlugin_5", "scm-pbd-formplugin", new Object[0])));
        // Loads only the level-3 rows already mapped to a self-built class. malMap keys them by
        // number parsed as an int.
        DynamicObjectCollection query = QueryServiceHelper.query("mdr_goodsclass", "number,selfclassification", new QFilter[]{filter});
        Map<Integer, Object> malMap = new HashMap<Integer, Object>(query.size());
        for (DynamicObject dyn : query) {
            malMap.put(Integer.parseInt(dyn.getString("number")), dyn.getString("selfclassification"));
        }
        ArrayList<String> catelist = new ArrayList<String>();
        Map<String, DynamicObject> catemap = new HashMap<String, DynamicObject>();
        // 3.循环获取集成的3级分级，并加载到数据库
        for (int cat = 0; cat < 3; cat++) {
            JSONArray categorys = getCategoryBynumber(cat);
            DynamicObject category = null;
            boolean isleaf = false;
            if (null != categorys) {
                for (int i = 0; i < categorys.size(); i++) {
                    JSONObject catJS = categorys.getJSONObject(i);
                    category = ORMUtil.newDynamicObject("mdr_goodsclass");
                    Object number = catJS.get("catId");
                    // Categories whose state is 0 are skipped and never reach catemap, so
                    // removeCategory later drops their children too.
                    if (catJS.getInt("state") != 0) {
                        category.set("id", number);
                        category.set("masterid", number);
                        category.set("number", number);
                        category.set("name", catJS.get("name"));
                        category.set("parent", catJS.get("parentId"));
                        // catClass is zero-based and level is one-based, so catClass 2 gives level
                        // 3 and only that level gets a selfclassification.
                        Integer level = ((Integer) catJS.get("catClass")) + 1;
                        category.set("level", level);
                        if (level == 3) {
                            // HashMap lookup uses equals, so a mapping is found only when catId
                            // arrives as an Integer equal to a parsed key. Any other case is saved
                            // with the unmapped text.
                            Object selfclassification = malMap.get(number);
                            if (null != selfclassification) {
                                category.set("selfclassification", selfclassification);
                            } else {
                                category.set("selfclassification", ResManager.loadKDString("未对应", "PbdUpdateClassPlugin_5", "scm-pbd-formplugin", new Object[0]));
                            }
                        }
                        category.set("standard", "944842054167432192");
                        // Only rows from the last fetched level are marked as leaves.
                        if (cat == 2) {
                            isleaf = true;
                        }
                        category.set("isleaf", isleaf);

                        // Every rebuilt row is saved with status "C".
                        category.set("status", "C");
                        if (enableNumberList.contains(String.valueOf(number))) {
                            category.set("enable", "0");
                        } else {
                            category.set("enable", "1");
                        }

                        if (isHomeNumberList.contains(String.valueOf(number))) {
                            category.set("isonhomepage", "1");
                        } else {
                            category.set("isonhomepage", "0");
                        }

                        // catemap is keyed by the id string, which equals catId because id and
                        // number are both set from it.
                        String longNumber = jointLongnumber(catemap, catJS.get("parentId"), number.toString());
                        category.set("longnumber", longNumber);
                        catelist.add(category.getString("id"));
                        catemap.put(category.getString("id"), category);
                    }

                }

            } else {
                // A level the remote API refuses ends the update before anything is deleted.
                return false;
            }

        }
        // 4.删除全部数据
        QFilter sourceFilter = new QFilter("standard", QCP.equals, Long.parseLong("944842054167432192"));
        // Every existing row under the standard id is deleted, so a class missing from the fetched
        // levels is not kept.
        DeleteServiceHelper.delete("mdr_goodsclass", new QFilter[]{sourceFilter});
        // 去除父级节点不存在的数据
        DynamicObject[] categories = removeCategory(catelist, catemap);
        // The save is skipped when nothing remains. Otherwise all rows go in one call typed by the
        // first row.
        if (categories.length > 0) {
            SaveServiceHelper.save(categories[0].getDataEntityType(), categories);
        }
        return true;
    }


    /**
     * 获取商品分类数据集
     */
    public static DataSet getOrderDataSet(QFilter filter) {
        // Adds the fixed standard id to the caller's filter and selects id, number, enable and
        // isonhomepage, ordered by number. Any exception is logged and null is returned, and
        // updateCategorys checks for null before copying.
        DataSet dataSet = null;
        try {
            filter.and(new QFilter("standard", QCP.equals, Long.valueOf(Long.parseLong("944842054167432192"))));
            StringBuilder selectFields = new StringBuilder();
            selectFields.append("id,number,enable,isonhomepage");
            String orderBys = "number";
            dataSet = QueryServiceHelper.queryDataSet(ORMUtil.class.getSimpleName(), "mdr_goodsclass", selectFields.toString(), new QFilter[]{filter}, orderBys);
        } catch (Exception e) {
            log.info("mdr_goodsclassgetDateSet null");
        }
        return dataSet;
    }


    /**
     * 获取商品分类信息-通过分类级别
     *
     * @return JSONArray
     */
    public JSONArray getCategoryBynumber(Integer catClass) {

        // Requests one page of up to 5000 categories for a single class level, using an access
        // token for the current tenant. Only page 1 is requested, so at most 5000 entries per
        // level come back.
        IFormView view = this.getView();
        Integer pageNo = 1;
        String tenantId = RequestContext.getOrCreate().getTenantId();
        String token = "";
        String data = "";
        String json = "";
        try {
            token = JDAccessTokenUtil.getAccessTokenByKD(tenantId);
            // Form-encoded body. For example, catClass 1 sends token, pageNo=1, pageSize=5000 and
            // catClass=1.
            data = "token=" + token + "&pageNo=" + pageNo
                    + "&pageSize=" + 5000 + "&catClass="
                    + catClass;
            //得到京东返回的json
            json = JDHttpsUtil.httpsJDPost(" https://bizapi.jd.com/api/product/getCategorys", data);
            JSONObject node = JSONObject.fromObject(json);
            // When success is false, resultMessage is shown and null is returned, and the caller
            // ends the update. Any exception is rethrown as a KDException instead.
            if (node.getBoolean("success")) {
                // 得到 categorys
                return node.getJSONObject("result").getJSONArray("categorys");
            }
            // The remote error text is shown as is before null is returned.
            String msg = node.getString("resultMessage");
            view.showMessage(msg);

        } catch (Exception e) {
            //公共错误提示开放接口调用失败(invokeJDFailed)提示:调用京东标品失败
            throw new KDException(JDAPIErrorCode.INVOKE_JD_FAILED,
                    new Object[]{e.getMessage()});
        }
        return null;

    }


    /**
     * 得到分类长编码
     *
     * @param catemap 已加载的分类
     * @param parentid 父级分类id
     * @param number 分类编码
     * @return 长编码
     */
    private String jointLongnumber(Map<String, DynamicObject> catemap, Object parentid, String number) {
        // Builds the dotted path from the parent's stored longnumber. A null parentId gives null,
        // and a parentId equal to Integer 0, or one not in catemap, gives the number alone. For
        // example, a parent with longnumber "1.20" and number "300" gives "1.20.300". The parent
        // must already be in catemap, which the fetch order in updateCategorys provides.
        if (null == parentid) {
            return null;
        }

        String longnumber = "";
        if (parentid.equals(0)) {
            longnumber = number;
        } else {
            DynamicObject parent = catemap.get(parentid.toString());
            if (null == parent) {
                longnumber = number;
            } else {
                String parLongNum = parent.getString("longnumber");
                longnumber = parLongNum + "." + number;
            }

        }
        return longnumber;


    }

    /**
     * 去除不完整数据
     *
     * @param list
     * @param map
     * @return
     */
    private DynamicObject[] removeCategory(ArrayList<String> list, Map<String, DynamicObject> map) {
        // Makes one pass in catelist order, which is level order, dropping any row whose non-zero
        // parent is absent from the map. Parents are visited first, so dropping a level-2 row also
        // drops its level-3 children when they are reached. The list itself is left unchanged.
        for (int i = 0; i < list.size(); i++) {
            String id = list.get(i);
            DynamicObject cate = map.get(id);
            if (cate.getInt("parent") != 0 && null == map.get(cate.get("parent").toString())) {
                map.remove(id);

            }

        }


        // Copies the remaining map values into an array. HashMap gives no fixed order, so save
        // order is not the fetch order.
        DynamicObject[] categories = new DynamicObject[map.size()];
        int m = 0;
        for (DynamicObject category : map.values()) {

            categories[m] = category;
            m++;
        }
        return categories;


    }

    /**
     * Handles the progress dialog closing after the integration trigger. It counts how many
     * level-3 classes still lack a category record for the cached source and then asks the user to
     * confirm the summary.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if (StringUtils.equals(actionId, UPDATE)) {
            String source = getPageCache().get("malsource");
            // EcApiUtil.getStandard supplies the standard id for the source, which is parsed as a
            // long for the filter.
            String querystandard = EcApiUtil.getStandard(String.valueOf(source));
            DynamicObjectCollection query = QueryServiceHelper.query("mdr_goodsclass",
                    "id",
                    new QFilter[]{new QFilter("standard", QCP.equals, Long.valueOf(Long.parseLong(querystandard)))
                            .and(new QFilter("level", QCP.equals, Integer.parseInt("3")))});
            DynamicObjectCollection categoryCol = QueryServiceHelper.query(PBDGOODSCATEGORY, "id",
                    new QFilter[]{new QFilter("source", QCP.equals, source)});
            // Level-3 classes minus category records of that source. For example, 120 classes and
            // 100 records give 20 still awaiting mapping.
            int unmappedCount = query.size() - categoryCol.size();
            Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            // With no return data, no summary is shown, only a tip that the run continues in the
            // background.
            if (null == returnData) {

                this.getView().showTipNotification(ResManager.loadKDString("本次操作将转入后台集成云异步继续执行。", "PbdUpdateClassPlugin_1", "scm-pbd-formplugin", new Object[0]));
                return;
            }
            // {0} is filled with the progress value from the return data and {1} with the unmapped
            // count.
            this.getView().showConfirm(MessageFormat.format(ResManager.loadKDString("此次更新{0}条数据，当前3级分类共有{1}条数据待与自建分类建立对应关系，请知悉。", "PbdUpdateClassPlugin_0", "scm-pbd-formplugin", new Object[0]), returnData.get("progress"), unmappedCount),
                    MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener(CONFIRM));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // Only a Yes result under the CONFIRM id closes the form. Any other button leaves it open.
        if (CONFIRM.equals(callBackId) && event.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            getView().close();
        }
    }

    /**
     * Maps the grid's selected row indexes to entry row objects, in the order the grid reports
     * them. An empty selection gives an empty list.
     */
    public static List<DynamicObject> getSelectObject(IFormView view, String entryKey) {
        EntryGrid grid = (EntryGrid) view.getControl(entryKey);
        IDataModel model = view.getModel();
        int[] selectedIndexes = grid.getEntryState().getSelectedRows();
        List<DynamicObject> selectedRows = new ArrayList<DynamicObject>(selectedIndexes.length);
        for (int i = 0; i < selectedIndexes.length; i++) {
            selectedRows.add(model.getEntryRowEntity(entryKey, selectedIndexes[i]));
        }
        return selectedRows;
    }

}
