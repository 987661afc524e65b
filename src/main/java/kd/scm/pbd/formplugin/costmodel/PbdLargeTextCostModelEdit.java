/*
 * Large-text edit control that opens its detail editor only when it was created with editing
 * allowed; otherwise detail clicks are ignored.
 */
package kd.scm.pbd.formplugin.costmodel;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.scm.common.control.PbdLargeTextEdit;

public class PbdLargeTextCostModelEdit extends PbdLargeTextEdit {

    /**
     * Set only in the constructor and never changed afterwards.
     */
    private boolean isEdit;

    public PbdLargeTextCostModelEdit(String key, IFormView view, String openFormId, Map<String, Object> openFormParamMap, boolean isEdit) {
        super(key, view, openFormId, openFormParamMap);
        this.isEdit = isEdit;
    }

    @Override
    public void detailClick(Map<String, Object> args) {
        //不可编辑时直接返回
        if(!isEdit){
            return;
        }
        super.detailClick(args);
    }
}
