/*
 * Runs each small dialog plugin through the script host, one form per script, and checks the
 * records kept for each step. Step 0 is the opening, and each action takes the next step index, so
 * inserting an action shifts later indexes by one. Parameters passed in the script drive what the
 * dialogs show or return.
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

/** The small dialogs: tips, confirmations, pickers and the card close. */
class DialogPluginsTest extends ScriptTest {

    @Test
    void succeedTipsShowsParamsAndFallsBackToDefaultText() {
        // The title parameter becomes the label text, and with no content parameter the content
        // field falls back to its default text.
        JSONObject result = run("""
                {"form": "pbd_succeedtips", "plugins": ["kd.scm.pbd.formplugin.PbdSucceedTipsPlugin"],
                 "params": {"title": "Done"}}""");
        assertEquals("Done", record(result, 0, "text").getString("text"));
        assertEquals("收货单号：CGSH-190912-000002", result.getJSONObject("data").getString("content"));
    }

    @Test
    void warnConditionPassesWithNoParams() {
        // The early-warning check at step 1 passes even with no parameters: code 200, an empty
        // message and empty custom params.
        JSONObject result = run("""
                {"form": "pbd_warncondition", "plugins": ["kd.scm.pbd.formplugin.PbdWarnConditionPlugin"],
                 "actions": [{"earlyWarnCheck": true}]}""");
        JSONObject check = record(result, 1, "earlyWarnCondition");
        assertEquals(200, check.getIntValue("code"));
        assertEquals("", check.getString("message"));
        assertTrue(check.getJSONObject("customParams").isEmpty());
    }

    @Test
    void dataBindCardReturnsNullOnClose() {
        JSONObject result = run("""
                {"form": "pbd_carddatabind", "plugins": ["kd.scm.pbd.formplugin.AbstractDataBindCardPlugin"],
                 "actions": [{"close": true}]}""");
        // On close, the returned data key is present and holds null, rather than being absent.
        JSONObject returned = record(result, 1, "returnData");
        assertTrue(returned.containsKey("data"));
        assertNull(returned.get("data"));
        assertNotNull(record(result, 1, "close"));
    }

    @Test
    void orderPushShowsMessageAndEnterReturnsToParent() {
        // Closing returns nothing at step 1, while enter returns its own key at step 2 and closes
        // the dialog.
        JSONObject result = run("""
                {"form": "pbd_orderpushcmf", "plugins": ["kd.scm.pbd.formplugin.PbdOrderPushCmfPlugin"],
                 "params": {"message": "Push 3 orders?"}, "actions": [{"operate": "close"}, {"operate": "enter"}]}""");
        assertEquals("Push 3 orders?", record(result, 0, "text").getString("text"));
        assertNull(record(result, 1, "returnData"));
        assertEquals("enter", record(result, 2, "returnData").getString("data"));
        assertNotNull(record(result, 2, "close"));
    }

    @Test
    void picUploadHidesOkUnlessHiddenLabelAndReturnsTheKey() {
        // Without hiddenLabel, the OK button is hidden and the overwrite question is shown at
        // opening. The chosen operation's key is returned.
        JSONObject result = run("""
                {"form": "pbd_picuploadcmf", "plugins": ["kd.scm.pbd.formplugin.PbdPicUploadCmfPlugin"],
                 "actions": [{"operate": "cover"}]}""");
        JSONObject hidden = record(result, 0, "visible");
        assertEquals(List.of("btnok"), hidden.getJSONArray("keys"));
        assertEquals(false, hidden.getBoolean("value"));
        assertEquals("商品已存在图片，请确认是否覆盖更新？", record(result, 0, "text").getString("text"));
        assertEquals("cover", record(result, 1, "returnData").getString("data"));

        // With hiddenLabel "1", no visibility change is recorded, and the increase operation
        // returns its own key.
        JSONObject shown = run("""
                {"form": "pbd_picuploadcmf", "plugins": ["kd.scm.pbd.formplugin.PbdPicUploadCmfPlugin"],
                 "params": {"hiddenLabel": "1"}, "actions": [{"operate": "increase"}]}""");
        assertTrue(records(shown, 0, "visible").isEmpty());
        assertEquals("increase", record(shown, 1, "returnData").getString("data"));
    }

    @Test
    void colorPickerReturnsPickedColorOrThemeColor() {
        // The %s slot takes an optional extra action before the OK click. Filling it moves the
        // click from step 3 to step 4.
        String script = """
                {"form": "pbd_colorpicker", "plugins": ["kd.scm.pbd.formplugin.PbdColorPickerEdit"],
                 "actions": [{"customEvent": "colorcontrolap", "name": "colorPicker", "args": ""},
                             {"customEvent": "colorcontrolap", "name": "colorPicker", "args": "rgba(1,2,3,1)"},
                             %s {"click": "btnok"}]}""";
        JSONObject result = run(String.format(script, ""));
        // On opening, the colour control is sent init data with black as the default colour.
        JSONObject init = record(result, 0, "controlData").getJSONObject("data");
        assertEquals("rgba(0,0,0,1)", init.getString("color"));
        assertEquals("init", init.getString("action"));
        // An empty colour from the picker raises a tip, and the later pick at step 2 is what OK
        // returns at step 3.
        assertEquals("颜色为空，请重选选择。", record(result, 1, "notification").getString("text"));
        assertEquals("rgba(1,2,3,1)", record(result, 3, "returnData").getString("data"));

        // Setting themecolor true before OK makes the dialog return "themeColor" instead of the
        // picked colour.
        JSONObject theme = run(String.format(script, "{\"set\": \"themecolor\", \"value\": true},"));
        assertEquals("themeColor", record(theme, 4, "returnData").getString("data"));
    }
}
