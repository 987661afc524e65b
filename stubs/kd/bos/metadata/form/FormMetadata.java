/*
 * Stand-in for the host platform's designed form: its controls by id, from the "items" of the form's
 * metadata file, e.g. {"items": {"Zt8da1IbRs": {"key": "tabpageap", "name": "Content"}}}; an item
 * with a "gridLayout" (text) is a grid container; a panel template {"type": "FlexPanelAp", "items":
 * [{"id": "..", "key": "..", "type": "LabelAp", "style": {"border": {"top": "1px_solid_#ddd"}}}]}; the
 * layout types TabAp, TabPageAp, FieldAp, EntryAp, EntryFieldAp and AttachmentPanelAp, and an item's
 * "parent", the id of the item holding it, its "index" among the items there, and its "visible" and
 * "lock", the states it is visible or locked in (e.g. "init,new,edit,view,submit,audit"). A tab holds
 * the items whose parent it is.
 */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.ext.metadata.form.container.GridContainerAp;
import kd.bos.host.Metadata;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.LargeTextField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;

public class FormMetadata {

    private final JSONObject items;

    public FormMetadata(String formId) {
        JSONObject declared = Metadata.of(formId).getJSONObject("items");
        this.items = declared == null ? new JSONObject() : declared;
    }

    public ControlAp<?> getItem(String id) {
        JSONObject item = items.getJSONObject(id);
        if (item == null) {
            return null;
        }
        ControlAp<?> control = build(id, item);
        if (control instanceof TabAp) {
            items.keySet().stream().filter(child -> id.equals(items.getJSONObject(child).getString("parent")))
                    .forEach(child -> ((TabAp) control).getItems().add(getItem(child)));
        }
        return control;
    }

    /** Every designed control, in the order they are declared. */
    public List<ControlAp<?>> getItems() {
        List<ControlAp<?>> controls = new ArrayList<>();
        items.keySet().forEach(id -> controls.add(getItem(id)));
        return controls;
    }

    /**
     * A control of its "type" (FlexPanelAp or EntryAp with its "items", LabelAp, the layout types; FieldAp or
     * EntryFieldAp with a "field" (TextField, ComboField or LargeTextField), else a plain one), with its "style".
     */
    private static ControlAp<?> build(String id, JSONObject item) {
        if (item.containsKey("gridLayout")) {
            return new GridContainerAp(id, item.getString("key"), new LocaleString(item.getString("name")), item.getString("gridLayout"));
        }
        ControlAp<?> control = switch (String.valueOf(item.getString("type"))) {
            case "FlexPanelAp" -> new FlexPanelAp();
            case "LabelAp" -> new LabelAp();
            case "TabAp" -> new TabAp();
            case "TabPageAp" -> new TabPageAp();
            case "FieldAp" -> new FieldAp();
            case "EntryAp" -> new EntryAp();
            case "EntryFieldAp" -> new EntryFieldAp();
            case "AttachmentPanelAp" -> new AttachmentPanelAp();
            default -> new ControlAp<>();
        };
        control.setParentId(item.getString("parent"));
        control.setId(id);
        control.setKey(item.getString("key"));
        control.setName(new LocaleString(item.getString("name")));
        control.setVisible(item.getString("visible"));
        control.setLock(item.getString("lock"));
        control.setIndex(item.getIntValue("index"));
        if (item.containsKey("style")) {
            control.setStyle(item.getObject("style", Style.class));
        }
        if (item.containsKey("field")) {
            String kind = item.getString("field");
            Field<?> field = "ComboField".equals(kind) ? new ComboField() : "LargeTextField".equals(kind) ? new LargeTextField() : new TextField();
            field.setId(id);
            field.setKey(control.getKey());
            field.setName(control.getName());
            if (control instanceof FieldAp) {
                ((FieldAp) control).setField(field);
            } else {
                ((EntryFieldAp) control).setField(field);
            }
        }
        List<ControlAp<?>> children = control instanceof FlexPanelAp ? ((FlexPanelAp) control).getItems()
                : control instanceof EntryAp ? ((EntryAp) control).getItems() : new ArrayList<>();
        for (Object child : item.containsKey("items") ? item.getJSONArray("items") : new JSONArray()) {
            children.add(build(((JSONObject) child).getString("id"), (JSONObject) child));
        }
        return control;
    }
}
