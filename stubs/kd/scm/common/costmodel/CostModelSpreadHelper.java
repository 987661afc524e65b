/* Replacement for the maker's shared cost model library (not served): draws a cost model's sheet on a spreadsheet control. */
package kd.scm.common.costmodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

public class CostModelSpreadHelper {

    private final String spreadKey;

    public CostModelSpreadHelper(String spreadKey) {
        this.spreadKey = spreadKey;
    }

    public void createNewSpread(IFormView view, DynamicObject costModel) {
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        proxy.invokeControlMethod(spreadKey, "setSpreadJson", PbdCostModelSpreadService.createSpreadModel(costModel));
    }
}
