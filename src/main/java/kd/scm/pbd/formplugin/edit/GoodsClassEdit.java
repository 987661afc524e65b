/*
 * Handles the edit form of a goods category and keeps its state between events in the page cache.
 * A new record is marked "yes" under isaddnew; a loaded one is marked "no" and its long number is
 * cached. After binding, the home-page flag is set or locked from the number of source "1"
 * categories already shown on the home page, with a limit of 8. A toolbar save stores the action,
 * and a successful save then compares the long number with the cached one, rewrites the category
 * long number prefix on the goods under it, and closes the form.
 */
package kd.scm.pbd.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.GetCategorysUtil;

/**
 * @Description 新增/编辑 货物类别表单界面插件
 * 备注：该表单已不使用，保留代码
 */
@Deprecated
public class GoodsClassEdit extends AbstractBasePlugIn {


    private static final String ISONHOMEPAGE = "isonhomepage";
    private static final String PARENT = "parent";
    private static final String LONGNUMBER = "longnumber";
    /**
     * Page cache key set by beforeItemClick and read by afterDoOperation to tell a toolbar save
     * from other saves.
     */
    private static final String ACTION = "action";
    /**
     * Page cache key holding "yes" or "no", read by afterBindData and by the parent F7 listener.
     */
    private static final String ISADDNEW = "isaddnew";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IPageCache cache = this.getPageCache();
        cache.put(ISADDNEW, "yes");
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        IDataModel model = this.getModel();
        IPageCache cache = this.getPageCache();
        // The long number from load time is kept so that afterDoOperation can tell whether a save
        // changed it.
        cache.put(LONGNUMBER, model.getValue(LONGNUMBER).toString());
        cache.put(ISADDNEW, "no");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        // 设置是否显示在首页控制逻辑
        QFilter onhomeFilter = new QFilter(ISONHOMEPAGE, "=", Boolean.TRUE);
        QFilter sourceFilter = new QFilter("source", "=", "1");
        // Only ids are fetched; the size of the result is the count of source "1" categories shown
        // on the home page.
        DynamicObjectCollection categories = QueryServiceHelper.query("pbd_goodsclass", "id", new QFilter[]{onhomeFilter, sourceFilter});
        // 小于8个，且没有父对象，新增时默认为true；已在首页展示的类别保留其值
        if (categories.size() < 8 && null == model.getValue(PARENT) && "yes".equals(this.getPageCache().get(ISADDNEW))) {
            model.setValue(ISONHOMEPAGE, 1);
        }else if(categories.size() >= 8 && !Boolean.TRUE.equals(model.getValue(ISONHOMEPAGE))){
            model.setValue(ISONHOMEPAGE, 0);
            this.getView().setEnable(Boolean.FALSE, new String[]{ISONHOMEPAGE});
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate formOperate = (AbstractOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            // A copy first invokes save, so the current record is saved before the copy goes on.
            case "copy": // 复制
                // 执行保存操作
                this.getView().invokeOperation("save");
                break;
            default:
                break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"toolbarap"});
        IDataModel model = this.getModel();
        BasedataEdit parent = (BasedataEdit) this.getView().getControl(PARENT);
        IPageCache cache = this.getPageCache();
        // 设置父级下拉过滤条件
        parent.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                Integer level = (Integer) model.getValue("level");
                String isaddnew = cache.get(ISADDNEW);
                if (isaddnew.equalsIgnoreCase("no")) { // 编辑
                    formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("level", "=", level - 1));
                }
            }
        });
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        IPageCache cache = this.getPageCache();
        switch (key) {
            case "barsave":
                // 用来判断保存成功后是否需要重新计算长编码
                cache.put(ACTION, "save");
                break;
            case "copy": // 复制
                cache.put(ACTION, "copy");
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        IBillModel model = (IBillModel) this.getModel();
        IPageCache cache = this.getPageCache();
        switch (key) {
            case "save":
                if (null != cache.get(ACTION)) {
                    // Goods are updated only when both long numbers exist and differ; the form
                    // closes after every successful toolbar save, changed or not.
                    if (cache.get("action").equalsIgnoreCase("save") && args.getOperationResult().isSuccess()) { // 保存
                        String newlongnumber = model.getValue(LONGNUMBER).toString();
                        String longnumber = cache.get(LONGNUMBER);
                        if (null != newlongnumber && null != longnumber && !newlongnumber.equals(longnumber)) {
                            this.upProdCatLongNum(model.getPKValue().toString(), newlongnumber, longnumber);
                        }
                        this.getView().close();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 修改货物类别长编码
     *
     * @param categoryid 货物类别id
     * @param newnumber  新的长编码
     * @param oldnumber  旧的长编码
     */
    private void upProdCatLongNum(String categoryid, String newnumber, String oldnumber) {
        // Collects the list that GetCategorysUtil.getAllLeafNode returns for this category with
        // source "1", then loads the goods in those categories. The old prefix is replaced only
        // where catlongnumber starts with it: old "01.02", new "03.02" turns "01.02.05" into
        // "03.02.05", and other values stay as they are.
        ArrayList<String> cateIDList = new ArrayList<String>();
        cateIDList.add(categoryid);
        cateIDList = GetCategorysUtil.getAllLeafNode(cateIDList, "1");
        QFilter cateFilter = new QFilter("category", "in", cateIDList);
        DynamicObject[] prods = BusinessDataServiceHelper.load("pbd_goods", "id,number,category,catlongnumber", new QFilter[]{cateFilter});
        for (int i = 0; i < prods.length; i++) {
            DynamicObject prod = prods[i];
            String longnum = prod.getString("catlongnumber");
            String newlongnum = longnum.startsWith(oldnumber) ? newnumber + longnum.substring(oldnumber.length()) : longnum;
            prod.set("catlongnumber", newlongnum);
        }
        // Every loaded good is saved in one call, including those whose value did not change.
        SaveServiceHelper.save(prods);
    }
}
