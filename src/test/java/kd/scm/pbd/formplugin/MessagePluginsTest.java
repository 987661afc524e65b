package kd.scm.pbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.ScriptTest;

/** The message template and to-do message editors. */
class MessagePluginsTest extends ScriptTest {

    @Test
    void messageTemplateRenamesTwoTabsAndHidesDesensitise() {
        JSONObject result = run("""
                {"form": "wf_msgcontent", "plugins": ["kd.scm.pbd.formplugin.PbdMessageTplTitleContentPlugin"]}""");
        List<JSONObject> tabs = records(result, 0, "controlMetadata");
        assertEquals("msgcontenttab", tabs.get(0).getString("key"));
        assertEquals("操作提示语", tabs.get(0).getJSONObject("config").getJSONObject("name").getString("zh_CN"));
        assertEquals("列表结果展示配置", tabs.get(1).getJSONObject("config").getJSONObject("name").getString("zh_CN"));
        JSONObject hidden = record(result, 0, "visible");
        assertEquals(List.of("isdesens"), hidden.getJSONArray("keys"));
        assertEquals(false, hidden.getBoolean("value"));
    }
}
