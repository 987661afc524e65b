/* Stand-in for the host platform's designed control of a form's metadata: its id, key, name, colours, visibility and lock (the states they hold in, e.g. "new,edit"), place among its siblings, style and the id of its parent. */
package kd.bos.metadata.form;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class ControlAp<T extends Control> {

    private String id;
    private String key;
    private LocaleString name;
    private String foreColor;
    private String backColor;
    private String visible;
    private String lock;
    private int index;
    private Style style = new Style();
    private String parentId;

    public ControlAp() {
    }

    public ControlAp(String id, String key, LocaleString name) {
        this.id = id;
        this.key = key;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    /** The control that stands for it at run time: a plain control of its key. */
    @SuppressWarnings("unchecked")
    public T buildRuntimeControl() {
        Control control = new Control();
        control.setKey(key);
        return (T) control;
    }

    /** The control's configuration as the client gets it: its properties, and its controls for a container. */
    public Map<String, Object> createControl() {
        return JSON.parseObject(JSON.toJSONString(this), Feature.OrderedField);
    }
}
