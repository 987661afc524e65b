/*
 * Shows logistics tracking for a mall order on a form. On new data it reads the order's rows from
 * mal_order, asks the e-commerce platform API for tracking, fills the "entryentity" grid, and
 * shows details for row 0; clicking a grid row shows that row's details the same way.
 * getLogisticsData stores the tracking map as JSON in the page cache under "orderTrackMap", and
 * showLogisticsDetailData reads it back for sources other than JD, JDPRO and XFS, so the grid must
 * be loaded before any row is displayed. For JD, JDPRO and XFS, the detail view queries the
 * platform again. For XY it also fills a package goods grid.
 */
package kd.scm.pbd.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.entity.OrderLogistics;
import kd.scm.common.ecapi.entity.OrderTrackDTO;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;
import kd.scm.common.helper.apiconnector.api.util.EcGroupApiUtil;
import kd.scm.common.util.ValidateMatchUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;

/**
 * 
 * 功能描述：商城订单物流追踪
 */
public class PbdMalOrderLogisticsPlugin extends PbdLogisticsPlugin implements RowClickEventListener {
	private final Log log = LogFactory.getLog(PbdMalOrderLogisticsPlugin.class);
	
	//-------@Override-------
	@Override
	public void afterCreateNewData(EventObject e) {
		// The platform comes from the custom params of the form. A blank value keeps the package
		// fields visible.
		String source = (String) this.getView().getFormShowParameter().getCustomParam("platform");
		// 非XY平台隐藏包裹相关字段
		if (StringUtils.isNotBlank(source) && !source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_XY.getVal())) {
			// Package id, package number and the package goods grid are used only by XY rows.
			this.getView().setVisible(Boolean.FALSE, new String[] { "packageid","skuentryentity","packageno" });
		}
		
			// Row 0 is read only after getLogisticsData has filled the grid, and the null check
			// skips the detail view when no row comes back.
			this.getLogisticsData();	
			DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", 0);
			if(null != dynamicObject){
				this.showLogisticsDetailData(dynamicObject);
		}

		
	}
	
    @Override
	public void registerListener(EventObject e) {
		EntryGrid grid = this.getView().getControl("entryentity");
		// Clicks on grid rows are routed to entryRowClick, which reloads the detail grids for the
		// clicked row.
		grid.addRowClickListener(this);
    }
    
    
    
    //-------其他方法-------
    /**
     * 获取物流信息
     */
	protected void getLogisticsData() {
		
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String  billno = (String) formShowParameter.getCustomParam("billno");
		String source = (String) formShowParameter.getCustomParam("platform");
	    // For XY, tracking results are keyed by send number. These maps turn a send number back
	    // into the parent order id and the package id when grid rows are written.
	    Map<String,String> sendNoMap=new HashMap<String,String>(4);
	    Map<String,String> sendNoPackageMap= new HashMap<String,String>(4);
		DynamicObjectCollection malOrderCol = getMalOrderEntity(billno, source);
		// Tracking keyed by order id, or by send number for XY. It is both written to the grid and
		// cached for the detail view.
		Map<String, OrderTrackDTO> result=new HashMap<String,OrderTrackDTO>(2);
		String pOrderId = "";
		DynamicObject malOrderColDyn = null;
		if (malOrderCol != null && !malOrderCol.isEmpty()) {
			 malOrderColDyn = malOrderCol.get(0);
		}
		// Order id to parent order id, filled only for JD, JDPRO and XFS. It adds grid rows for
		// orders that got no tracking.
		Map<String,String> ecOrderMap =new HashMap<String,String>(16);
		if (EcPlatformEnum.ECPLATFORM_JD.getVal().equalsIgnoreCase(source)
				|| EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equalsIgnoreCase(source)
				|| EcPlatformEnum.ECPLATFORM_XFS.getVal().equalsIgnoreCase(source)) {
			if (malOrderColDyn != null) {
				// A nonzero oldOrder selects the path built on the oldOrder and oldParentOrder
				// columns from mal_order. Any other value goes through the platform order entity
				// instead.
				if(malOrderColDyn.getLong("oldOrder")!=0) {
					pOrderId = malOrderColDyn.getString("oldParentOrder");
					if(malOrderCol.size()>0) {
						DynamicObject malOrder = malOrderCol.get(0);
						String orderId=malOrder.getString("oldOrder");
						Map<String, OrderTrackDTO> data=null;					
						Map<String,String> orderTrack = new HashMap<String,String>(malOrderCol.size());
						// Only the first row's order is tracked, with the parent id used when that
						// order is null. getEcOrderTrack returns results grouped by platform, and
						// .get(source) takes this platform's part.
						if(null != orderId  ) {
							data = EcGroupApiUtil.getEcOrderTrack(orderTrack, orderId, source).get(source);
						}else {
							data = EcGroupApiUtil.getEcOrderTrack(orderTrack, pOrderId, source).get(source);
						}
						
						 if(null != data){
							 result.putAll(data);
						 }
					}
					// Every row is recorded so that sub-orders without tracking still get a grid
					// row below.
					for(DynamicObject row:malOrderCol) {
						ecOrderMap.put(row.getString("oldOrder"), row.getString("oldParentOrder"));
					}
				}else {
					// New-order path: the parent order id is resolved from the pOrder value
					// through MalNewOrderUtils.
					pOrderId = MalNewOrderUtils.getOrderId(source,malOrderColDyn.getString("pOrder"));		
					Map<String,String> orderTrack = new HashMap<String,String>(malOrderCol.size());
					
					Set<Long> pkIds =new HashSet<Long>(malOrderCol.size());
					for (DynamicObject malOrder : malOrderCol) {
						// Rows whose order is null or 0 fall back to the parent pOrder id so that
						// the query still finds a record. The Set collapses repeats, so three such
						// rows give one id.
						if(null==malOrder.get("order")||0==malOrder.getLong("order")) {
							pkIds.add(malOrderColDyn.getLong("pOrder"));
						}else {
							pkIds.add(malOrder.getLong("order"));
						}
					}
					
					QFilter[] qFilters = new QFilter[] { new QFilter("id", "in", pkIds) };
					DynamicObjectCollection orderCol;
					// JD and JDPRO keep the order number in "number" and the parent in
					// "jdorderid". Aliasing them to orderid and porderid lets the code below read
					// the same names for every platform.
					if(!EcPlatformEnum.ECPLATFORM_JD.getVal().equals(source) && !EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equalsIgnoreCase(source)) {
						orderCol = QueryServiceHelper.query(MalNewOrderUtils.getPlatformId(source),
								"entryentity.goods.number sku,orderid,porderid", qFilters);
					}else {
						orderCol = QueryServiceHelper.query(MalNewOrderUtils.getPlatformId(source),
								"entryentity.goods.number sku,number orderid,jdorderid porderid", qFilters);
					}
					 if(orderCol.size()>0) {
						 DynamicObject order = orderCol.get(0);
						 String  orderId =order.getString("orderid");
						 Map<String, OrderTrackDTO> data=null;
						 // A null or "0" orderid on the first queried order falls back to the
						 // parent order id.
						 if(null != orderId && !"0".equalsIgnoreCase(orderId)) {
							 data= EcGroupApiUtil.getEcOrderTrack(orderTrack, orderId, source).get(source);
						 }else {
							 data=EcGroupApiUtil.getEcOrderTrack(orderTrack, pOrderId, source).get(source);
						 }
						
						 if(null != data){
							 result.putAll(data);
						 }
					 }
					 for(DynamicObject row:orderCol) {
						 ecOrderMap.put(row.getString("orderid"), row.getString("porderid"));
					 }
				}
				
			}
		} else {
			// Platforms outside the JD group: the order ids are taken as stored, with no fallback,
			// and a List keeps repeats.
			if (malOrderColDyn != null) {
				pOrderId = MalNewOrderUtils.getOrderId(source,malOrderColDyn.getString("pOrder"));			
				Map<String,String> orderTrack = new HashMap<String,String>(malOrderCol.size());
				List<Long> pkIds =new ArrayList<Long>(malOrderCol.size());
				for (DynamicObject malOrder : malOrderCol) {
					pkIds.add(malOrder.getLong("order"));
				}
				QFilter[] qFilters = new QFilter[] { new QFilter("id", "in", pkIds) };
				
				String selectFields ="entryentity.goods.number sku,orderid";
				// XY also needs the package id and send number of each entry, because its tracking
				// is requested per send number.
				if (source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_XY.getVal())) {
					selectFields = "entryentity.goods.number sku,orderid,entryentity.packageid,entryentity.sendno";
				}
				DynamicObjectCollection orderCol = QueryServiceHelper.query(MalNewOrderUtils.getPlatformId(source),
						selectFields, qFilters);
				if (source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_XY.getVal())) {

					// Each send number is tracked separately. Only send numbers that return data
					// are recorded in the two lookup maps and merged into the result.
					for (DynamicObject xyOrder : orderCol) {
						String sendNo = xyOrder.getString("entryentity.sendno");
						Map<String,OrderTrackDTO> data=EcGroupApiUtil.getEcOrderTrack(orderTrack,sendNo,source).get(source);
						if(null != data){
						   sendNoMap.put(sendNo,pOrderId);
						   sendNoPackageMap.put(sendNo, xyOrder.getString("entryentity.packageid"));
						   result.putAll(data);
						}
						
					}
					 
				} else {
					// Other platforms send a sku-to-order map with the parent id in one call. That
					// call replaces result and may leave it null.
					for (DynamicObject order : orderCol) {
						orderTrack.put(order.getString("sku"), order.getString("orderid"));
					}
					result= EcGroupApiUtil.getEcOrderTrack(orderTrack, pOrderId, source).get(source);
				}
			}

		}

		// Cached for showLogisticsDetailData, which reads it back for sources outside the JD
		// group.
		String resultStr = SerializationUtils.toJsonString(result);
		this.getPageCache().put("orderTrackMap", resultStr);
	

		// Rows are written when tracking exists or when more than one JD-group order is known.
		// With one known order and no tracking, the error below is shown.
		if ((null != result && result.size()>0  )||ecOrderMap.size()>1) {
			AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
			// entryentity
			TableValueSetter vs = new TableValueSetter();
			// One counter spans both loops, so the rows added for orders without tracking follow
			// the tracked rows.
			int index = 0;
			Set<String> orderIds = new HashSet<String>(16);
			
			for(Map.Entry<String, OrderTrackDTO> orderTrack:result.entrySet()){
				vs.set("source", source, index);
				String orderId=orderTrack.getKey();
				// An XY key is a send number. It is swapped for the package id and then for the
				// parent order id, so a key S1 mapped to P9 shows P9 as the order.
				if (source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_XY.getVal())) {
					vs.set("packageid", sendNoPackageMap.get(orderId), index);
					orderId = sendNoMap.get(orderId);
				}			
				OrderTrackDTO orderTrackDTO = orderTrack.getValue();
				vs.set("orderid", orderId,index);
				vs.set("logisticnumber", orderTrackDTO.getLogisticNumber(),index);
				vs.set("expresscompany", orderTrackDTO.getExpressCompany(),index);
				vs.set("billno", billno, index);
				orderIds.add(orderId);
				String parentOrderId=orderTrackDTO.getpOrderId();
				// The parent falls back to the row's own order id when it is missing or "0", and
				// always for XY.
				if(null==parentOrderId||"0".equalsIgnoreCase(parentOrderId)||source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_XY.getVal())) {
					parentOrderId=orderId;
				}
				vs.set("porderid", parentOrderId,index);
				index++;
			}
			
			// Orders already shown with tracking are skipped. The rest get rows with no logistic
			// number or express company.
			for(Map.Entry<String, String> map:ecOrderMap.entrySet()){
				if(orderIds.contains(map.getKey())) {
					continue;
				}
				String orderId=map.getKey();
				String parentOrderId =map.getValue();
				vs.set("orderid", orderId,index);
				vs.set("billno", billno, index);
				orderIds.add(orderId);
				vs.set("porderid", parentOrderId,index);
				vs.set("source", source,index);
				index++;
			}
			
			// beginInit and endInit wrap the batch creation, and updateView then pushes the new
			// rows to the client.
			model.beginInit();
			model.batchCreateNewEntryRow("entryentity", vs);
			model.endInit();
			this.getView().updateView("entryentity");
		} else {
			this.getView().showErrorNotification(ResManager.loadKDString("暂无相关物流信息。", "PbdMalOrderLogisticsPlugin_0", "scm-pbd-formplugin", new Object[0]));
		}
	}
	
	/**
	 * 获取单据来源中的订单编号
	 */
	public DynamicObjectCollection getMalOrderEntity(String billno, String source) {
		// The aliases give the names used by getLogisticsData. The query returns one row per entry
		// of the mal_order bill matching both bill number and platform.
		String selectProperties = "billno,cfmstatus, ecorderid pOrder, entryentity.order order, jdorderid oldParentOrder, entryentity.jdorder.number oldOrder";
		QFilter[] qFilters = {new QFilter("billno", "=", billno),
				new QFilter("platform","=",source)
		};
		return QueryServiceHelper.query("mal_order", selectProperties, qFilters);
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		int rowIndex = evt.getRow();
		
		// The clicked row index picks the grid row whose details are shown.
		DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", rowIndex);
		if(null != dynamicObject){
			this.showLogisticsDetailData(dynamicObject);
		}
	}
	
	
	
	/**
	 * 展示物流详情数据
	 */
	protected void showLogisticsDetailData(DynamicObject dynamicObject){
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		TableValueSetter vs = new TableValueSetter();
		// The detail grid is cleared first so that rows from the previously shown order do not
		// stay when a new row is displayed.
		model.deleteEntryData("childentryentity");
		if (dynamicObject == null ) {
			this.getModel().setValue("logisticno", null);
			this.getModel().setValue("logisticorg", null);
			this.getView().showTipNotification(ResManager.loadKDString("暂无相关物流信息。", "PbdMalOrderLogisticsPlugin_0", "scm-pbd-formplugin", new Object[0]));
			return;
		}
		String orderId = dynamicObject.getString("orderid");
		String porderid = dynamicObject.getString("porderid");	
		String sendNo=dynamicObject.getString("logisticnumber");
		String source = dynamicObject.getString("source");
		List<OrderLogistics> orderLogistics=null;
		if(!EcPlatformEnum.ECPLATFORM_JD.getVal().equalsIgnoreCase(source)&&!EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equalsIgnoreCase(source)
				&&!EcPlatformEnum.ECPLATFORM_XFS.getVal().equalsIgnoreCase(source)) {
			// After the JSON round trip the cached values are plain maps, so fields are read by
			// key rather than through OrderTrackDTO.
			Map<String, Object> orderTrackMap = (Map<String, Object>) SerializationUtils.fromJsonString(getPageCache().get("orderTrackMap"), Map.class);			
			Map<String, Object> orderTrackDTO = (Map) orderTrackMap.get(orderId);
			// XY entries are cached under send number. They are looked up with the row's logistic
			// number, which was written from the same tracking entry.
			if (source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_XY.getVal())) {
				orderTrackDTO = (Map<String, Object>) orderTrackMap.get(sendNo);
			}
			orderLogistics = (List<OrderLogistics>) orderTrackDTO.get("orderLogistics");
			this.getModel().setValue("packageno", dynamicObject.getString("packageid"));
			this.getModel().setValue("logisticno", dynamicObject.getString("logisticnumber"));
			this.getModel().setValue("logisticorg", dynamicObject.getString("expresscompany"));
			
		}else {
			Map<String,String> orderTrack = new HashMap<String,String>(16);
			 // An empty or "0" order id is replaced by the parent id, as in getLogisticsData.
			 if(StringUtils.isEmpty(orderId)||"0".equals(orderId)) {
				 orderId=porderid;
			 }
			// JD-group sources query the platform live for this row instead of reading the cache.
			Map<String, OrderTrackDTO> orderTrackMap = EcGroupApiUtil.getEcOrderTrack(orderTrack, orderId, source)
					.get(source);
			if (null==orderTrackMap) {				
				this.getModel().setValue("logisticno", null);
				this.getModel().setValue("logisticorg", null);
				this.getView().showErrorNotification(ResManager.loadKDString("暂无相关物流信息。", "PbdMalOrderLogisticsPlugin_0", "scm-pbd-formplugin", new Object[0]));
				return;
			}
			OrderTrackDTO orderTrackDTO = orderTrackMap.get(orderId);
			if(null==orderTrackDTO) {
				this.getView().showErrorNotification(ResManager.loadKDString("暂无相关物流信息。", "PbdMalOrderLogisticsPlugin_0", "scm-pbd-formplugin", new Object[0]));
				this.getModel().setValue("logisticno", null);
				this.getModel().setValue("logisticorg", null);
				return;
			}
			orderLogistics = orderTrackDTO.getOrderLogistics();
			this.getModel().setValue("logisticno", orderTrackDTO.getLogisticNumber());
			this.getModel().setValue("logisticorg", orderTrackDTO.getExpressCompany());
		}
		
		
		
		int index = 0;
		// The list is read from its end, so its last entry becomes the first detail row.
		for (int i = orderLogistics.size() - 1; i >= 0; i--) {
			// childentryentity 物流详情
			String time = "";
			String content = "";
			// Entries from the cached JSON arrive as maps, while entries from the live call are
			// OrderLogistics objects, so both shapes are read.
			if (orderLogistics.get(i) instanceof Map) {
				time = (String) ((Map) orderLogistics.get(i)).get("msgTime");
				content = (String) ((Map) orderLogistics.get(i)).get("content");
			} else {
				time = orderLogistics.get(i).getMsgTime();
				content = orderLogistics.get(i).getContent();
			}
			if(null != time && dynamicObject.getString("source").equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_SUNING.getVal())){
				//苏宁对时间进行特殊处理
				if(ValidateMatchUtil.isPositiveNumber(time)){
					// A numeric Suning time such as 20231231235959 is reformatted into a dashed
					// date and colon-separated time, giving 2023-12-31 23:59:59.
					time = time.substring(0, 4) + "-" + time.substring(4, 6) + "-" + time.substring(6, 8) + " " + time.substring(8, 10) + ":" + time.substring(10, 12) + ":" + time.substring(12, 14);
				}	
			}
			vs.set("msgtime", time, index);
			vs.set("content", content, index++);
		}
		
		model.batchCreateNewEntryRow("childentryentity", vs);
		
		// For XY, the package contents are shown by matching the order's goods with the items the
		// platform lists for the package.
		if (source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_XY.getVal())) {
			String packageId = dynamicObject.getString("packageid");
			// Goods lines are limited to this order and this send number, so other packages of the
			// same order are not listed.
			QFilter[] qFilters = new QFilter[] {
					new QFilter("orderid", "=", orderId)
			.and(new QFilter("entryentity.sendno", "=", sendNo))};
			String selectFields = "entryentity.goods.number sku,entryentity.goods.name skuName,entryentity.goods.mainpic skuMainpic,orderid";
			DynamicObjectCollection orderCol = QueryServiceHelper.query(MalNewOrderUtils.getPlatformId(source),
					selectFields, qFilters);
			Map<String, Object> result = EcApiUtil.getXyOrderPackage(packageId);
			// skuentryentity is cleared first, so a failed or empty package response leaves it empty
			// instead of showing the previous row's goods.
			model.deleteEntryData("skuentryentity");
			// A missing result or a false or missing success flag ends here, leaving the goods
			// grid empty.
			if (null==result.get("result")||
					null == result.get("success")
					|| Boolean.valueOf(result.get("success").toString()).equals(Boolean.FALSE)) {
				return;
			}
			Map<String, Object> detail = (Map<String, Object>) result.get("result");
			TableValueSetter skuSetter = new TableValueSetter();
			// 获取订单下skuid，其他信息对订单订单商品对比
			int tableIndex = 0;
			// One row is added per goods line. Qty comes from the delivery item whose skuId equals
			// the sku, ignoring case, and stays unset when none matches.
			for (DynamicObject xyOrder : orderCol) {
				skuSetter.set("picture", xyOrder.get("skuMainpic"), tableIndex);
				skuSetter.set("skuname", xyOrder.get("skuName"), tableIndex);
				skuSetter.set("sku", xyOrder.get("sku"), tableIndex);
				List<Map<String, Object>> deliveryItems = (List<Map<String, Object>>) detail.get("deliveryItems");
				for (Map<String, Object> item : deliveryItems) {
					if (null!=item.get("skuId") && null != xyOrder.get("sku")
							&& item.get("skuId").toString().equalsIgnoreCase(xyOrder.get("sku").toString())) {
						skuSetter.set("qty", item.get("num"), tableIndex);
					}
				}
				tableIndex++;
			}
			// beginInit and endInit wrap the batch creation, then the view is refreshed for the
			// goods grid.
			model.beginInit();
			model.batchCreateNewEntryRow("skuentryentity", skuSetter);
			model.endInit();
			this.getView().updateView("skuentryentity");
		}
	}
	
}
