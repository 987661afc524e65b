/*
 * Carries the parameters of a field-tree selection page and converts them to and from a plain map
 * of form custom parameters.
 */
package kd.scm.pbd.common.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 字段树选择页面的参数：字段树 JSON，是否多选。经表单自定义参数传递。
 */
public class SelectParams {

    /**
     * Shared by toMap and fillByFormShowParameter, so the two stay symmetric.
     */
    private static final String KEY_JSON_TREE = "jsonTree";
    private static final String KEY_IS_MULTI = "isMulti";

    private String jsonTree;
    /**
     * Has no setter and is set only by fillByFormShowParameter.
     */
    private boolean multi;

    public String getJsonTree() {
        return jsonTree;
    }

    public void setJsonTree(String jsonTree) {
        this.jsonTree = jsonTree;
    }

    public boolean isMulti() {
        return multi;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>(2);
        map.put(KEY_JSON_TREE, jsonTree);
        map.put(KEY_IS_MULTI, multi);
        return map;
    }

    public void fillByFormShowParameter(Map<String, Object> customParams) {
        this.jsonTree = (String) customParams.get(KEY_JSON_TREE);
        // An absent key gives "null", which parses as false; a Boolean true or the text "true" in
        // any case gives true.
        this.multi = Boolean.parseBoolean(String.valueOf(customParams.get(KEY_IS_MULTI)));
    }
}
