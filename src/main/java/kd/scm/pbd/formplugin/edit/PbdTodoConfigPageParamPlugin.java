/*
 * Dialog plugin for editing name/value pairs in the "params" entry. On creation it reads a JSON
 * object from the custom parameter "entrypageparams" and adds one entry row per top-level key. On
 * OK it rebuilds a JSON object from the rows, returns it to the parent as both "data_tag" and
 * "data_desc", then closes the view. Only the OK button is acted on in click.
 */
package kd.scm.pbd.formplugin.edit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class PbdTodoConfigPageParamPlugin extends AbstractFormPlugin {

    private static final String BTN_OK = "btnok";
    private static final String BTN_CANCEL = "btncancel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTN_OK, BTN_CANCEL});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String operateKey = control.getKey();

        if (StringUtils.equals(operateKey, BTN_OK)) { //确定
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("params");
            JSONObject entryEntityJson = getEntryDataJson(entryEntity);

            // With no rows a single space is returned instead of "{}", so the parent always
            // receives a non-empty string.
            String param = entryEntityJson.isEmpty() ? " " : entryEntityJson.toJSONString();

            Map<String, Object> data = new HashMap<>();
            data.put("data_tag", param);
            data.put("data_desc", param);
            this.getView().returnDataToParent(data);
            this.getView().close();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The custom parameter must be a String or absent; any other type fails at this cast.
        String params = (String)parameter.getCustomParam("entrypageparams");
        if (StringUtils.isNotBlank(params)) {
            setFormValue(params);
        }
    }

    private void setFormValue(String params) {
        JSONObject paramJson = JSON.parseObject(params);
        if (paramJson != null) {
            for (Map.Entry<String, Object> entry : paramJson.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // Each key becomes a new row, with its value written as given by the parser.
                int index = this.getModel().createNewEntryRow("params");
                this.getModel().setValue("name", key, index);
                this.getModel().setValue("value", value, index);
            }
        }
    }

    private JSONObject getEntryDataJson(DynamicObjectCollection entryEntity) {
        JSONObject result = new JSONObject();

        // Rows sharing a name collapse to one key, and the later row's value replaces the earlier
        // one.
        for (DynamicObject lineData : entryEntity) {
            String name = lineData.getString("name");
            String value = lineData.getString("value");
            result.put(name, value);
        }
        return result;
    }
}
