/* Stand-in for the host platform's form show parameter: the form to show and its custom params, as JSON in toString. */
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {

    private String formId;
    private Map<String, Object> customParams = new LinkedHashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private OperationStatus status;
    private String caption;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public FormShowParameter getShowParameter() {
        return this;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    /** A plug-in added to the shown form, kept in its params under "custPlugins". */
    @SuppressWarnings("unchecked")
    public void addCustPlugin(String className) {
        ((java.util.List<String>) customParams.computeIfAbsent("custPlugins", key -> new java.util.ArrayList<String>())).add(className);
    }

    public void setHasRight(boolean hasRight) {
        setCustomParam("hasRight", hasRight);
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = new LinkedHashMap<>(customParams);
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public static FormShowParameter fromJsonString(String json) {
        JSONObject object = JSON.parseObject(json);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(object.getString("formId"));
        JSONObject params = object.getJSONObject("customParams");
        if (params != null) {
            parameter.setCustomParams(params);
        }
        return parameter;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject(true);
        json.put("formId", formId);
        json.put("customParams", customParams);
        return json.toJSONString();
    }
}
