/*
 * Edits a control scheme whose filter settings are kept in text fields. Choosing a bill entity
 * fills the operation combo with that entity's operations and rebuilds the filter grid columns
 * from its metadata; clearing the entity empties the grid. A parameter page named by the chosen
 * group opens modally to edit the filter page value, which returns through the close callback.
 * Before save or submit, the grid condition is serialized to JSON in "filtergridtext_tag"; on
 * binding it is parsed back into the grid.
 */
package kd.scm.pbd.formplugin.edit;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.treebuilder.FilterFieldBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.MetaDataUtil;

public class SrmControlSchemeEditPlugIn extends AbstractBillPlugIn {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// This registration lets click receive presses on "filterpage".
		this.addClickListeners(new String[] { "filterpage" });
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if ("filterpage".equalsIgnoreCase(key)) {
			DynamicObject data = getModel().getDataEntity(true);
			DynamicObject group = data.getDynamicObject("group");
			// Nothing opens unless a group is chosen and that group names a parameter page form.
			if (group == null || StringUtils.isBlank(group.getString("parampage"))) {
				return;
			}
			String parampage = group.getString("parampage");
			FormShowParameter parameter = new FormShowParameter();
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setFormId(parampage);
			// The current full value is passed in so the page opens with the existing settings.
			Object filterpage = this.getModel().getValue("filterpagenew_tag");
			if (filterpage != null) {
				parameter.getCustomParams().put("filterpage", filterpage.toString());
			}
			// The action id "filterpage" is what closedCallBack matches on return.
			parameter.setCloseCallBack(new CloseCallBack(this, "filterpage"));
			this.getView().showForm(parameter);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Closing the page without return data leaves both fields unchanged.
		if (e.getReturnData() == null) {
			return;
		}
		if (e.getActionId().equals("filterpage")) {
			Object filterpageObj = e.getReturnData();
			if (filterpageObj != null && StringUtils.isNotBlank(filterpageObj.toString())) {
				// The full value goes to "filterpagenew_tag", while "filterpage" holds a shortened
				// copy. For example, 2500 characters are cut to the first 1900, and 1999
				// characters are stored whole.
				this.getModel().setValue("filterpagenew_tag", filterpageObj);
				if (filterpageObj.toString().length() >= 2000) {
					this.getModel().setValue("filterpage", filterpageObj.toString().substring(0, 1900));
				} else {
					this.getModel().setValue("filterpage", filterpageObj);
				}
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		// Columns are built first because setFilterGrid clears the condition; setting the saved
		// condition afterwards keeps it in the grid.
		this.setBillOperationItemsAndFilter(false);
		this.setFilterGridvalue();
		super.afterBindData(e);
	}

	private void setBillOperationItemsAndFilter(boolean ischange) {
		// The chosen record's own "billentity" field holds the entity whose number is used. If
		// either is missing, the combo and grid are left as they are.
		DynamicObject data = this.getModel().getDataEntity(true);
		DynamicObject billentity = data.getDynamicObject("billentity");
		if (null != billentity && billentity.getDynamicObject("billentity") != null) {
			String entityName = billentity.getDynamicObject("billentity").getString("number");
			this.setOpertionCombListValue(entityName, "operationfield");
			this.setFilterGrid(entityName);
		} else {
			return;
		}
	}

	private void setFilterGrid(String entityNumber) {
		if (StringUtils.isNotBlank(entityNumber)) {
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
			FilterFieldBuildOption option = new FilterFieldBuildOption();
			// Filter columns are built from the entity's metadata with default build options.
			List<Map<String, Object>> cols = FormTreeBuilder.buildFilterColumns(entityType, option);
			FilterGrid filterGrid = getView().getControl("filtergrid");
			// Clearing first removes condition rows and columns left from a previously chosen
			// entity.
			clearFilterGrid();
			filterGrid.setEntityNumber(entityNumber);
			filterGrid.setFilterColumns(cols);
			getView().updateView("filtergrid");
		}
	}

	private void clearFilterGrid() {
		// Empties the condition rows, field columns and filter field keys, but keeps the entity
		// number the grid already holds.
		FilterGrid filterGrid = getView().getControl("filtergrid");
		FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
		FilterCondition condition = filterGridState.getFilterCondition();
		condition.getFilterRow().clear();
		filterGrid.SetValue(condition);
		filterGrid.getFieldColumns().clear();
		filterGrid.getFilterFieldKeys().clear();
	}

	private void setFilterGridvalue() {

		Object filterObj = this.getModel().getValue("filtergridtext_tag");
		FilterCondition filterCondition = null;
		// A blank tag leaves the grid condition as it is.
		if (!StringUtils.isBlank(filterObj)) {
			filterCondition = SerializationUtils.fromJsonString(filterObj.toString(), FilterCondition.class);
		}
		if (filterCondition != null) {
			FilterGrid filterGrid = getView().getControl("filtergrid");
			filterGrid.SetValue(filterCondition);
		}
		Object filterpageObj = this.getModel().getValue("filterpagenew_tag");
		if (!StringUtils.isBlank(filterpageObj)) {
			// The same shortened copy as the dialog's result gives: 1900 characters of 2000 or more.
			String filterpage = filterpageObj.toString();
			this.getModel().setValue("filterpage", filterpage.length() >= 2000 ? filterpage.substring(0, 1900) : filterpage);
		}
	}

	public void setOpertionCombListValue(String entityName, String controlName) {
		IFormView view = getView();
		List<ComboItem> combList = MetaDataUtil.getOpreateComboItemList(entityName);
		if (null != combList && combList.size() != 0) {
			ComboEdit fieldsCombo = view.getControl(controlName);
			if (null != fieldsCombo) {
				fieldsCombo.setComboItems(combList);
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		ChangeData[] changedData = e.getChangeSet();
		// Only the first change in the set is read.
		Object newValue = changedData[0].getNewValue();
		if ("billentity".equals(propertyName)) {
			// 清空单据操作字段
			this.getModel().setValue("operationfield", null);
			// A cleared entity empties the grid and stops there; a new entity rebuilds the combo
			// and the grid.
			if (null == newValue) {
				clearFilterGrid();
				return;
			}
			setBillOperationItemsAndFilter(true);
		}

	}

	/**
	 * Fills the named combo with the entity's properties. It does nothing when the map or the item
	 * list is empty, or when the control is absent.
	 */
	public void setCombListValue(String entityName, String controlName) {
		IFormView view = getView();
		Map<String, String> propertiesMap = MetaDataUtil.getProMap(entityName, true);
		if (null != propertiesMap && propertiesMap.size() != 0) {
			List<ComboItem> combList = MetaDataUtil.buildPropComboItems(propertiesMap);
			if (null != combList && combList.size() != 0) {
				ComboEdit fieldsCombo = view.getControl(controlName);
				if (null != fieldsCombo) {
					fieldsCombo.setComboItems(combList);
				}
			}
		}

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		FormOperate operate = (FormOperate) evt.getSource();
		String operationKey = operate.getOperateKey();
		// Save and submit are matched without regard to case.
		if (StringUtils.equalsIgnoreCase("save", operationKey)
				|| StringUtils.equalsIgnoreCase("submit", operationKey)) {
			// The condition is written to the model before the operation runs, so the saved data
			// includes the current grid filter.
			FilterCondition filterCondition = getFilter();
			saveFilterToText(filterCondition);
		}
		super.beforeDoOperation(evt);
	}

	private FilterCondition getFilter() {
		FilterGrid filterGrid = getView().getControl("filtergrid");
		FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
		return filterGridState.getFilterCondition();
	}

	private String saveFilterToText(FilterCondition filterCondition) {
		// A null condition writes null, which clears the stored text.
		String filter = null;
		if (filterCondition != null) {
			filter = SerializationUtils.toJsonString(filterCondition);
		}
		this.getModel().setValue("filtergridtext_tag", filter);
		return filter;
	}


	@Override
	public void afterCreateNewData(EventObject e) {
		//根据页面传入的参数，设置控件默认值
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object isfrommonitor = parameter.getCustomParam("isfrommonitor");
        // Defaults apply only when the form is opened with "isfrommonitor". Group and bill entity
        // are loaded from cache by the ids passed in, and defaultclass is set even when the
        // parameter is absent.
        if (Objects.nonNull(isfrommonitor)) {

			if (parameter.getCustomParam("group") != null) {
				DynamicObject group = BusinessDataServiceHelper.loadSingleFromCache(parameter.getCustomParam("group"), "pbd_controltype");
				this.getModel().setValue("group", group);
			}
			this.getModel().setValue("defaultclass",parameter.getCustomParam("defaultclass"));
			if (parameter.getCustomParam("billentity") != null) {
				DynamicObject billEntity = BusinessDataServiceHelper.loadSingleFromCache(parameter.getCustomParam("billentity"), "pbd_billregister");
				this.getModel().setValue("billentity", billEntity);
			}


        }
        // Refreshes the whole view so the defaults set above are shown.
        this.getView().updateView();
	}
}
