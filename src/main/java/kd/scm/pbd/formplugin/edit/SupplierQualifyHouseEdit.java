/*
 * Shows a read-only supplier form inside the "businesspanelap" panel, using the adm supplier
 * layout for adm_supplier_qualifyhouse and the srm supplier layout for any other entity.
 */
package kd.scm.pbd.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowType;
import kd.scm.common.util.BillFormUtil;

/**
 * 供应商资格库编辑界面插件
 */
public class SupplierQualifyHouseEdit extends AbstractBillPlugIn {

	@Override
	public void afterBindData(EventObject e) {
		long srmsupplierId = this.getModel().getDataEntity(true).getLong("srmsupplier_id");
		String entityId = this.getView().getEntityId();
		// A supplier id of 0 means no supplier is linked, so no form opens.
		if (srmsupplierId != 0) {
			String layoutFormId = "srm_supplier_layout";
			if (StringUtils.equals(entityId, "adm_supplier_qualifyhouse")) {
				layoutFormId = "adm_supplier_layout";
			}
			BillShowParameter billShowParameter = BillFormUtil.assembleShowBillFormParam(layoutFormId, ShowType.InContainer, OperationStatus.VIEW, srmsupplierId, null, null);
			billShowParameter.getOpenStyle().setTargetKey("businesspanelap");
			this.getView().showForm(billShowParameter);
		}
	}
}
