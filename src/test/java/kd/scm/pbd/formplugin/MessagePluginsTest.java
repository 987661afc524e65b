/*
 * Tests two message editors through script runs. The message template form relabels its first two
 * tabs and hides the desensitise switch when it opens. The to-do message form fills a language
 * combo and an insert-field combo from page parameters. It keeps a title per language and returns
 * the current language's title on OK, and a missing entity parameter gets a notification while the
 * form still opens.
 */
package kd.scm.pbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
        // Both tab records come from step 0, and their names are compared in zh_CN only.
        List<JSONObject> tabs = records(result, 0, "controlMetadata");
        assertEquals("msgcontenttab", tabs.get(0).getString("key"));
        assertEquals("操作提示语", tabs.get(0).getJSONObject("config").getJSONObject("name").getString("zh_CN"));
        assertEquals("列表结果展示配置", tabs.get(1).getJSONObject("config").getJSONObject("name").getString("zh_CN"));
        JSONObject hidden = record(result, 0, "visible");
        assertEquals(List.of("isdesens"), hidden.getJSONArray("keys"));
        assertEquals(false, hidden.getBoolean("value"));
    }

    /**
     * Fragment without outer braces, spliced in with %s. Two enabled languages, zh_CN then en_US,
     * so English is combo item 1.
     */
    private static final String TODO = """
            "form": "pbd_todoconfig_msgcontent", "plugins": ["kd.scm.pbd.formplugin.PbdTodoConfigMsgcontentPlugin"],
            "store": {"inte_enabledlang": [{"id": 1, "number": "zh_CN", "name": "简体中文"}, {"id": 2, "number": "en_US", "name": "English"}]}""";

    @Test
    void todoMessageKeepsATitlePerLanguageAndReturnsTheCurrentOne() {
        // entryTitle "Apply " ends in a space. Inserting billno at step 1, before the language
        // switch, gives "Apply {billno}" for zh_CN. Step 3 clicks OK while en_US is shown and gets
        // the current-language notification. "Hello" is then typed for en_US. Step 6 clicks OK
        // after switching back, and the zh_CN text is returned for both tag and description,
        // without "Hello".
        JSONObject result = run("""
                {%s, "params": {"entityNumber": "pm_purapplybill", "entryTitle": "Apply "},
                 "actions": [{"set": "insertfield", "value": "billno"}, {"set": "locale", "value": "en_US"}, {"click": "btnok"},
                             {"set": "title", "value": "Hello"}, {"set": "locale", "value": "zh_CN"}, {"click": "btnok"}]}""".formatted(TODO));
        List<JSONObject> combos = records(result, 0, "comboItems");
        assertEquals("locale", combos.get(0).getString("key"));
        assertEquals("English", combos.get(0).getJSONArray("items").getJSONObject(1).getString("caption"));
        assertEquals("insertfield", combos.get(1).getString("key"));
        // The insert-field captions for pm_purapplybill are expected in this exact order.
        assertEquals(List.of("No.", "Org", "billdate"), combos.get(1).getJSONArray("items").stream()
                .map(item -> ((JSONObject) item).getString("caption")).collect(java.util.stream.Collectors.toList()));
        assertEquals("请录入系统当前语种“消息日志正文”内容。", record(result, 3, "notification").getString("text"));
        JSONObject returned = record(result, 6, "returnData").getJSONObject("data");
        assertEquals("Apply {billno}", returned.getString("data_tag"));
        assertEquals("Apply {billno}", returned.getString("data_desc"));
        assertEquals("zh_CN", result.getJSONObject("data").getString("locale"));
        // A monitor-result entity offers a field whose value is "score".
        JSONObject monitor = run("{%s, \"params\": {\"entityNumber\": \"pbd_monitor_result\"}}".formatted(TODO));
        assertTrue(records(monitor, 0, "comboItems").get(1).getJSONArray("items").stream().anyMatch(item -> "score".equals(((JSONObject) item).getString("value"))));
    }

    @Test
    void todoMessageWithoutEntityTipsAndNeedsALanguage() {
        // Without params, step 0 gives the missing-bill notification and only the language combo.
        // OK at step 1 gives the language notification. Answering No at step 2 returns nothing.
        // Cancel at step 3 closes without returning data. Answering Yes at step 4 returns data.
        JSONObject result = run("""
                {%s, "actions": [{"click": "btnok"}, {"confirm": "any", "result": "No"}, {"click": "btncancel"},
                                 {"confirm": "any", "result": "Yes"}]}""".formatted(TODO));
        assertEquals("“页面参数”缺少单据信息。", record(result, 0, "notification").getString("text"));
        assertEquals(1, records(result, 0, "comboItems").size());
        assertEquals("请录入系统当前语种“消息日志正文”内容。", record(result, 1, "notification").getString("text"));
        assertNull(record(result, 2, "returnData"));
        assertNull(record(result, 3, "returnData"));
        assertNotNull(record(result, 3, "close"));
        assertNotNull(record(result, 4, "returnData"));
    }
}
