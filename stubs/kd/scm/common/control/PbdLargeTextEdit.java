/*
 * Replacement for the maker's large text field: clicking it opens the form it names, modal, with its
 * params, the caption param as caption, and the field's "<field>_tag" value as "largeTextValue".
 * When that form closes, the call-back set on it gets the event; without one, a returned map's
 * "data_desc" goes into the field and its "data_tag" into "<field>_tag". In an entry both are on
 * the entry's current row.
 */
package kd.scm.common.control;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;

public class PbdLargeTextEdit extends Control {

    private final String openFormId;
    private final Map<String, Object> openFormParamMap;
    private String entryKey;
    private Consumer<ClosedCallBackEvent> closeCallBack;

    public PbdLargeTextEdit(String key, IFormView view, String openFormId, Map<String, Object> openFormParamMap) {
        setKey(key);
        setView(view);
        this.openFormId = openFormId;
        this.openFormParamMap = openFormParamMap;
    }

    public String getFieldKey() {
        return getKey();
    }

    public String getTagFieldKey() {
        return getKey() + "_tag";
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void setCloseCallBack(Consumer<ClosedCallBackEvent> closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    @Override
    public void click() {
        detailClick(new LinkedHashMap<>());
    }

    /** The field's button was clicked: the form opens. */
    public void detailClick(Map<String, Object> args) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(openFormId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParams(openFormParamMap);
        parameter.getCustomParams().putIfAbsent("largeTextValue", getView().getModel().getValue(getTagFieldKey(), row()));
        if (openFormParamMap.get("caption") != null) {
            parameter.setCaption(openFormParamMap.get("caption").toString());
        }
        parameter.setCloseCallBack(new CloseCallBack((Consumer<ClosedCallBackEvent>) this::closedCallBack, getKey()));
        getView().showForm(parameter);
    }

    private void closedCallBack(ClosedCallBackEvent event) {
        if (closeCallBack != null) {
            closeCallBack.accept(event);
        } else if (event.getReturnData() instanceof Map) {
            Map<?, ?> returned = (Map<?, ?>) event.getReturnData();
            getView().getModel().setValue(getFieldKey(), returned.get("data_desc"), row());
            getView().getModel().setValue(getTagFieldKey(), returned.get("data_tag"), row());
        }
    }

    private int row() {
        return entryKey == null ? 0 : getView().getModel().getEntryCurrentRowIndex(entryKey);
    }
}
