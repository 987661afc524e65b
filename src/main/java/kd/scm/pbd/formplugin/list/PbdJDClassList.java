/*
 * Runs a tree list of goods categories whose source is "2". Opening the list is blocked when the
 * PRO_PMLJD license check fails, and both the list and the tree are limited to that source. The
 * refresh item calls updateCategorys, which first reads the existing enable and home-page flags
 * from pbd_jdclass through getOrderDataSet. It then fetches three category levels from a remote
 * API through getCategoryBynumber, deletes every source "2" pbd_goodsclass row, and saves the
 * rebuilt set with the flags carried over. Other items toggle isonhomepage on the selected rows or
 * open the pmm_categorymapping dialog with the selected ids.
 */
package kd.scm.pbd.formplugin.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.jd.errorcode.JDAPIErrorCode;
import kd.scm.common.jd.util.JDAccessTokenUtil;
import kd.scm.common.jd.util.JDHttpsUtil;
import kd.scm.common.parent.TreeListBuildTreePlugin;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.DynamicObjectUtil;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 京东平台分类列表
 */
public class PbdJDClassList extends TreeListBuildTreePlugin {
    private static Log log = LogFactory.getLog(PbdJDClassList.class);
    private static final String KEY_TREEBUTTONPANEL = "flexpanel_treebtn";
    private static final String KEY_TREEVIEW = "treeview";
    private static final String SOURCE = "source";
    private static final String SELECTCATE = "selectcate";
    /**
     * Action id attached to the close callback of the mapping dialog opened in openDealPage.
     */
    private static final String RESULTCALLBACKID = "confirmActionId";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // When the license service reports no license for this perform group, opening the list is
        // cancelled and the service's own message is shown.
        super.preOpenForm(e);
        LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("PRO_PMLJD");
        if (!checkResult.getHasLicense()) {
            e.setCancel(true);
            e.setCancelMessage(checkResult.getMsg());
        }
    }

    /**
     * 新增时校验许可
     * @param e 事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Unlike preOpenForm, this check only shows the license message and cancels nothing.
        LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("PRO_PMLJD");
        if (!checkResult.getHasLicense()) {
            getView().showMessage(checkResult.getMsg());
        }
    }

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        // Runs after the parent has built the tree toolbar and then hides the flex panel that
        // holds the tree buttons.
        this.getView().setVisible(Boolean.FALSE, new String[]{KEY_TREEBUTTONPANEL});
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The source condition is added to the list filters before super.setFilter runs, so the
        // parent handles the event with it already in place.
        QFilter qfilter = new QFilter(SOURCE, "=", "2");
        List<QFilter> qFilters = e.getQFilters();
        qFilters.add(qfilter);
        super.setFilter(e);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String clickKey = evt.getItemKey();
        ListSelectedRowCollection selectCol = null;
        // The show and unshow items are cancelled when nothing is selected, because setMainShow
        // needs at least one row. selectCheck has already shown the error notification by then.
        // Other items pass through unchanged.
        switch (clickKey) {
            case "tblshow":
                selectCol = selectCheck();
                if (null == selectCol  || selectCol.size() < 1){
                    evt.setCancel(true);
                    return;}
                break;
            case "tblunshow":
                selectCol = selectCheck();
                if (null == selectCol  || selectCol.size() < 1){
                    evt.setCancel(true);
                    return;}
                break;
            default:
                break;
        }

    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        IFormView view=getView();
        String clickKey = evt.getItemKey();
		int actionCode=-1;
        // Refresh and mapping are turned into an action code and handled in the second switch. The
        // show and unshow items act at once and then show their success notice.
        switch (clickKey) {
            case "tblrefeshcat":
            	actionCode=0;
                break;

            case "tblmapcate":
            	actionCode=1;
                break;
            case "tblshow":
            	setMainShow(true);
            	view.showSuccessNotification(ResManager.loadKDString("设置首页展示成功。", "PbdJDClassList_0",
						"scm-pbd-formplugin", new Object[0]));
                break;
            case "tblunshow":
            	setMainShow(false);
            	view.showSuccessNotification(ResManager.loadKDString("取消首页展示成功。", "PbdJDClassList_1",
						"scm-pbd-formplugin", new Object[0]));
                break;
            default:
                break;
        }
		switch(actionCode){
		case 0:
			// Exceptions from the refresh are logged and shown as a message instead of being
			// passed on. This includes the KDException thrown by getCategoryBynumber.
			try {
				this.updateCategorys();
				this.getView().updateView();
			} catch (Exception e) {
				log.error(e.getMessage());
				view.showMessage(e.getMessage());
			}
			break;
		case 1:
		  	this.openDealPage();
			break;
		default:
			break;	
		}
    }
    
	/**
	 * 设置首页是否展示
	 * @param isShow 是否 true:是 false:否
	 */
    private void setMainShow(boolean isShow) {
    	// The selection is read again here. beforeItemClick has already cancelled the click when
    	// it was empty.
    	ListSelectedRowCollection selectCol = selectCheck();
		List<Long> ids=new ArrayList<Long>();
    	for(ListSelectedRow row:selectCol) {
			// Primary keys are cast directly to Long, so the list's key values must be Long.
			Long id=(Long)row.getPrimaryKeyValue();
			ids.add(id);
		}
    	QFilter idfilter=new QFilter("id", "in", ids);
		DynamicObject[] categories = BusinessDataServiceHelper.load("pbd_goodsclass",
				"id,isonhomepage",
				new QFilter[] { idfilter });
		for(DynamicObject category:categories) {
			if(isShow) {
				// This writes the int values 1 and 0, while updateCategorys writes the strings "1"
				// and "0" to the same field.
				category.set("isonhomepage", 1);
			}else {
				category.set("isonhomepage", 0);
			}
		}
		SaveServiceHelper.save(categories);
		// The refresh operation reloads the list so the changed flags become visible.
		getView().invokeOperation("refresh");   	
    }
    
	/**
	 * 打开映射页面
	 */
	private void openDealPage() {
		IFormView view=getView();
		Map<String,Object> paramMap=new HashMap<String,Object>();
		BillList list = (BillList) view.getControl("billlistap");
		// The selected keys are read from the billlistap control, and a null array ends the method
		// without opening anything.
		Object[] objects=list.getSelectedRows().getPrimaryKeyValues();
		if(objects==null) {
			return;
		}
		ArrayList<Long> selectid=new ArrayList<Long>();
		for(int i=0;i<objects.length;i++) {
			// Each key is converted through its string form, so any numeric key type ends up as a
			// Long.
			selectid.add(Long.valueOf(objects[i].toString()));
		}
		// The modal dialog receives the selected ids under the selectcate parameter.
		paramMap.put(SELECTCATE, selectid);
		getView().showForm(
				BillFormUtil.assembleShowDynamicFormParam("pmm_categorymapping", paramMap,
						new CloseCallBack(this, RESULTCALLBACKID), ShowType.Modal));
	}
    
    
    @Override
	public void refreshNode(RefreshNodeEvent e) {
		super.refreshNode(e);		
		//查节点的过滤条件
		List<QFilter> filter=this.getTreeModel().getTreeFilter();
		// The tree filter is cleared after super.refreshNode and rebuilt with two conditions:
		// source "2" and level not 3. As a result, the tree shows only levels 1 and 2, while the
		// list shows all levels.
		filter.clear();
		QFilter sourceFilter = new QFilter(SOURCE, "=","2");
		QFilter levelFilter = new QFilter("level", "!=",Long.valueOf("3"));
		filter.add(levelFilter);
		filter.add(sourceFilter);
	}

    /**
     * 更新商品分类，先全量删除，再新增
     */
    private void updateCategorys(){
        IFormView view = getView();
        ORM orm = ORM.create();
        List<String> enableNumberList=new ArrayList<String>();
        List<String> isHomeNumberList=new ArrayList<String>();
		DataSet enableDataSet=null;
		DataSet isHomeDataSet=null;
		DataSet detailDataSet=null;
		DynamicObjectCollection isHomedetailCols=null;
		try {
            // The first pass collects the numbers of pbd_jdclass rows with enable = 0. Each result
            // set is copied before it is turned into plain objects.
            QFilter enableFilter = new QFilter("enable", "=", "0");
			enableDataSet=getOrderDataSet(enableFilter);
            if(enableDataSet!=null){
            	detailDataSet=enableDataSet.copy();
            }
			DynamicObjectCollection enabledetailCols=orm.toPlainDynamicObjectCollection(detailDataSet);
			if(enabledetailCols.size()>0) {
        		enableNumberList=DynamicObjectUtil.getProVal2List(enabledetailCols.toArray(new DynamicObject[0]), "number");
			}
            // The second pass collects the numbers already shown on the home page. The earlier
            // copy is closed before detailDataSet is reused for the new copy.
            QFilter isHomeFilter = new QFilter("isonhomepage", "=", "1");
			isHomeDataSet=getOrderDataSet(isHomeFilter);
            if(isHomeDataSet!=null){
            	if(detailDataSet!=null){
            		detailDataSet.close();
            	}
            	detailDataSet=isHomeDataSet.copy();
            }
			isHomedetailCols=orm.toPlainDynamicObjectCollection(detailDataSet);
		} finally {
			// Both original data sets and the last copy are closed whatever happened in the try
			// block.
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
        if(isHomedetailCols.size()>0) {
        	isHomeNumberList=DynamicObjectUtil.getProVal2List(isHomedetailCols.toArray(new DynamicObject[0]), "number");
        }
        // catelist keeps ids in the order they were built, and catemap maps each id string to its
        // object so that later levels can find their parents.
        ArrayList<String> catelist=new ArrayList<String>();
        Map<String,DynamicObject> catemap=new HashMap<String,DynamicObject>();
        // Levels are fetched in the order 0, 1, 2. This way a parent's long number is already in
        // catemap when its children are built.
        for(int cat=0;cat<3;cat++) {
        	JSONArray categorys = this.getCategoryBynumber(cat);
        	log.info("$$$$"+ categorys);
            // isleaf starts false for each level and becomes true only on the third pass (cat 2).
            boolean isleaf=false;
            if ( null != categorys) {
                for (int i = 0; i < categorys.size(); i++) {
                    DynamicObject category = new DynamicObject();
                    JSONObject catJS = categorys.getJSONObject(i);
                    category = ORMUtil.newDynamicObject("pbd_goodsclass");
                    Object number = catJS.get("catId");
                    // Entries with state 0 are skipped and never reach catelist or catemap.
                    if(catJS.getInt("state") != 0) {
                        // The remote catId serves at once as id, masterid and number.
                        category.set("id", number);
                        category.set("masterid", number);
                        category.set("number",number);
                        category.set("name",catJS.get("name"));
                        category.set("parent",catJS.get("parentId"));
                        // catClass counts from zero, so level ends up between 1 and 3. For
                        // example, catClass 2 gives level 3, which refreshNode hides from the
                        // tree.
                        category.set("level",(Integer)catJS.get("catClass") + 1);
                        category.set(SOURCE,"2");
                        if(cat==2) {
                        	isleaf=true;
                        }
                        category.set("isleaf",isleaf);
                        category.set("status","C");
                        // Flags are matched by number as a string. A catId found among the enable
                        // = 0 numbers keeps "0", and every other catId gets "1".
                        if(enableNumberList.contains(String.valueOf(number))) {
                            category.set("enable","0");
                        }else {
                            category.set("enable","1");
                        }
                        if(isHomeNumberList.contains(String.valueOf(number))) {
                            category.set("isonhomepage","1");
                        }else {
                            category.set("isonhomepage","0");
                        }
                        // Example: for number 34, a parent id of 0 gives "34", and a parent 12 in
                        // catemap with long number "5.12" gives "5.12.34".
                        String longNumber=jointLongnumber(catemap,catJS.get("parentId"),number.toString());
                        category.set("longnumber",longNumber);
                        // A repeated catId replaces its map entry but adds a second entry to
                        // catelist.
                        catelist.add(category.getString("id"));
                        catemap.put(category.getString("id"), category);
	                }
	            }
	        } else {
	            // A level JD refuses ends the refresh before anything is deleted.
	            return;
	        }
        }
        QFilter sourceFilter = new QFilter(SOURCE, "=", "2");
        // All source 2 categories are deleted only after JD answered every level, so a failed
        // fetch leaves them as they are.
        DeleteServiceHelper.delete("pbd_goodsclass",new QFilter[] {sourceFilter});
        
    	// removeCategory drops entries whose parent is neither 0 nor present in the map.
    	DynamicObject[] categories=removeCategory(catelist,catemap);
    	log.info("$$$$"+Arrays.toString(categories));
    	view.showSuccessNotification(ResManager.loadKDString("更新成功", "PbdJDClassList_2",
				"scm-pbd-formplugin", new Object[0]));
    	// The entity type is taken from the first element, so saving is skipped when none is left.
    	if (categories.length > 0) {
    		SaveServiceHelper.save(categories[0].getDataEntityType(), categories);
    	}
        log.info("$$$$保存成功");
    }
    
    /**
     * Returns null when the parent id is null. A parent id equal to Integer 0, or a parent not yet
     * in catemap, yields the bare number. Otherwise the parent's stored long number and this
     * number are joined with a dot.
     */
    private String jointLongnumber(Map<String,DynamicObject> catemap,Object parentid,String number) {
    	if(null==parentid) {
    		return null;
    	}
    	String longnumber="";
    	if(parentid.equals(0)) {
    		longnumber=number;
    	}else {
    		DynamicObject parent=catemap.get(parentid.toString());
        	if(null==parent) {
        		longnumber=number;
        	}else {
        		String parLongNum=parent.getString("longnumber");
        		longnumber=parLongNum+"."+number;
        	}
    	}
    	return longnumber;
    }
    /**
     * Walks the ids in build order and removes an entry whose parent is non-zero and is no longer
     * in the map at that moment. Lower levels come later in the list, so removing a second-level
     * entry also removes its third-level children. The remaining values are returned in HashMap
     * iteration order.
     */
    private DynamicObject[] removeCategory(ArrayList<String> list,Map<String,DynamicObject> map) {
    	DynamicObject cate=null;
    	String id=null;
    	for(int i=0;i<list.size();i++) {
    		id=list.get(i);
    		cate=map.get(id);
    		//不是根节点,且父节点为空
    		if(cate.getInt("parent")!=0&&null==map.get(cate.get("parent").toString())) {
    			map.remove(id);
    		}
    	}
    	DynamicObject[] categories = new DynamicObject[map.size()];
    	int m=0;
    	for( DynamicObject category : map.values()) {
    		categories[m]= category;
    		m++;
    	}
    	return categories;
    }

    /**
     * 获取商品一级、二级、三级分类
     * @param catClass 分类类型，0-一级，1-二级，2-三级
     * @return 分类数组，接口返回失败时为null
     */
    public JSONArray getCategoryBynumber(Integer catClass){
        IFormView view = getView();
    	// Only page 1 is requested, with a page size of 5000.
    	Integer pageNo = 1;
		String tenantId = RequestContext.getOrCreate().getTenantId();
        String json = "";
        try {
            log.info("$$$$" + tenantId);
            // The access token for the current tenant comes from JDAccessTokenUtil and is sent as
            // a form parameter together with the paging values and catClass.
            String token = JDAccessTokenUtil.getAccessTokenByKD(tenantId);
            String data="token=" + token + "&pageNo="+pageNo+"&pageSize=5000&catClass="+catClass;
            log.info("$$$$pageNo" + pageNo + "$$catClass="+catClass);
            json = JDHttpsUtil.httpsJDPost(" https://bizapi.jd.com/api/product/getCategorys",data);
            JSONObject node = JSONObject.fromObject(json);
            log.info("$$$$" +  node);
            // On success the categorys array under result is returned. Otherwise resultMessage is
            // shown, and the null return makes updateCategorys stop before it deletes anything.
            if (node.getBoolean("success")){
                log.info("$$$$ success");
                return node.getJSONObject("result").getJSONArray("categorys");
            }else{
                log.info("$$$$ error");
                String msg= node.getString("resultMessage");
                view.showMessage(msg);
                return null;
            }
        } catch (Exception e) {
            log.error(e.getMessage());
            // Any exception, including a JSON parsing error, is thrown again as a KDException
            // carrying the INVOKE_JD_FAILED code and the original message.
            throw new KDException(JDAPIErrorCode.INVOKE_JD_FAILED, new Object[]{e.getMessage()});
        }
    }
    
    /**
     * 校验是否至少选中一行
     */
	private ListSelectedRowCollection selectCheck() {
		// Shows the error notification when nothing is selected but still returns the collection,
		// so each caller decides whether to cancel.
		IListView listview = (IListView) this.getView();
		ListSelectedRowCollection selectCol = listview.getSelectedRows();
		if (selectCol.size() < 1) {
			listview.showErrorNotification(ResManager.loadKDString("请至少选择一个分类。","PbdJDClassList_3",
					"scm-pbd-formplugin", new Object[0]));
		}
		return selectCol;
	}
	
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        args.getOperateKey();
    }	

    public static DataSet getOrderDataSet(QFilter filter) {
		DataSet dataSet = null;
		try {
            // The condition source = "2" is ANDed onto the caller's filter before the query. The
            // query reads pbd_jdclass sorted by number, and on an exception it logs and returns
            // null, which updateCategorys checks.
            filter.and(new QFilter(SOURCE, "=", "2"));
			StringBuilder selectFields = new StringBuilder();
			selectFields.append("id,number,enable,isonhomepage");
			String orderBys = "number";
			dataSet = QueryServiceHelper.queryDataSet(ORMUtil.class.getSimpleName(), "pbd_jdclass",
					selectFields.toString(), new QFilter[] { filter }, orderBys);
		} catch (Exception e) {
			log.error("getDateSet exception:" + e.getMessage());
		}
		return dataSet;
	}
}
