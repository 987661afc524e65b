/* Stand-in for the host platform's function setting dialog: shown modal with the functions, entity and field tree; it returns the function text. */
package kd.bos.form.func;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class FuncSettingHelper {

    public static void show(String funcsXML, String entityNumber, String treeNodes, Object fieldNodes, IFormView view, CloseCallBack closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ide_funcsetting");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("functiontypes", funcsXML);
        parameter.setCustomParam("entitynumber", entityNumber);
        parameter.setCustomParam("treenodes", treeNodes);
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }
}
