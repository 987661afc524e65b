/*
 * Covers the mall dialog plug-ins: a progress bar polling an execution, the goods change
 * confirmation, the sales region picker, the ladder price editor and the address matcher. Each
 * test fills a JSON script template with String.formatted, runs it, and reads records by step
 * index. Step 0 is the dialog opening and step n is the n-th scripted action. Dialogs that succeed
 * leave a returnData record followed by a close record on the same step.
 */
package kd.scm.pbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.ScriptTest;

/** The mall dialogs: progress, goods change confirm, sales regions, ladder prices, address match. */
class MallDialogsTest extends ScriptTest {

    /**
     * The number parameter picks the execution: E1 is in state R and still running, and E2 is in
     * state S with a success_count of 7. Two progress ticks follow the opening.
     */
    private static final String PROGRESS = """
            {"form": "pbd_progress", "plugins": ["kd.scm.pbd.formplugin.PbdProgressPlugin"], "params": {"number": "%s"},
             "store": {"isc_execution": [{"id": 1, "number": "E1", "state": "R"}, {"id": 2, "number": "E2", "state": "S", "success_count": 7}]},
             "actions": [{"progress": "progressbarap"}, {"progress": "progressbarap"}]}""";

    @Test
    void progressAdvancesUntilTheRunIsDoneThenReturnsTheCount() {
        // For E1 the bar opens at 1% and has reached 5 by the second tick, with the label tracking
        // the value.
        JSONObject running = run(PROGRESS.formatted("E1"));
        assertEquals(1, record(running, 0, "percent").getIntValue("value"));
        assertEquals("1%", record(running, 0, "text").getString("text"));
        assertEquals(5, record(running, 2, "progress").getIntValue("value"));
        assertEquals("5%", record(running, 2, "text").getString("text"));
        // For E2 the first tick already jumps to 100, returns the success count as progress, and
        // closes the dialog.
        JSONObject done = run(PROGRESS.formatted("E2"));
        assertEquals(100, record(done, 1, "percent").getIntValue("value"));
        assertEquals(7, record(done, 1, "returnData").getJSONObject("data").getIntValue("progress"));
        assertNotNull(record(done, 1, "close"));
    }

    /**
     * The first placeholder is the user granted the confirm permission and the second is the
     * chosen result. Goods 11 and 12 both sit on order 5. CHG1 changes price and name, and CHG2
     * changes price only.
     */
    private static final String CHANGE_CONFIRM = """
            {"form": "pbd_goodschgcfm", "plugins": ["kd.scm.pbd.formplugin.edit.PbdGoodsChgCfmEdit"],
             "params": {"origin": "pmm", "prodChgIds": [1, 2]},
             "store": {"perm_userpermission": [{"id": 1, "user": %d, "app": "pmm", "entity": "pmm_prodchange_manage", "permitem": "4730fc9f000000ad"}],
                       "pmm_prodchange_manage": [{"id": 1, "billno": "CHG1", "prod_id": 11, "entryentity": [{"fieldname": "price"}, {"fieldname": "name"}]},
                                                 {"id": 2, "billno": "CHG2", "prod_id": 12, "entryentity": [{"fieldname": "price"}]}],
                       "mal_order": [{"id": 5, "entryentity": [{"goods": 11}, {"goods": 12}]}, {"id": 6, "entryentity": [{"goods": 13}]}]},
             "data": {"result": "%s", "opinion": "fine"}, "actions": [{"operate": "confirm"}]}""";

    @Test
    void goodsChangeConfirmReturnsTheOpinion() {
        // Result A with the permission returns the opinion and result together with opKey confirm.
        JSONObject result = run(CHANGE_CONFIRM.formatted(1, "A"));
        assertEquals(JSONObject.parseObject("{\"opinion\": \"fine\", \"result\": \"A\", \"opKey\": \"confirm\"}"),
                record(result, 1, "returnData").getJSONObject("data"));
        assertNotNull(record(result, 1, "close"));
    }

    @Test
    void goodsChangeConfirmBlocksKeyChangesOfOrderedGoodsAndNeedsPermission() {
        // With result B only CHG1 is reported: it changes name as well as price on ordered goods
        // 11, while CHG2, which only changes price on ordered goods 12, passes. Each failing bill
        // adds one line ending in a newline.
        JSONObject blocked = run(CHANGE_CONFIRM.formatted(1, "B"));
        assertEquals("确认失败", record(blocked, 1, "message").getString("text"));
        assertEquals("CHG1:商品已关联订单，部分信息不能修改，无法确认请打回。\n", record(blocked, 1, "message").getString("detail"));
        assertNull(record(blocked, 1, "returnData"));
        // Granting the permission to user 2 instead of the running user refuses the confirm before
        // any data is returned.
        JSONObject refused = run(CHANGE_CONFIRM.formatted(2, "A"));
        assertEquals("无“商品变更管理”的“确认”权限，请联系管理员。", record(refused, 1, "notification").getString("text"));
        assertNull(record(refused, 1, "returnData"));
    }

    /**
     * addressIds is passed as a JSON string and comes back as a parsed list. The first placeholder
     * is the form status and the second is the action list.
     */
    private static final String REGIONS = """
            {"form": "pbd_goodsregionsetting", "plugins": ["kd.scm.pbd.formplugin.edit.PbdGoodsRegionSettingEdit"],
             "params": {"addressIds": "[\\"101\\",\\"102\\"]", "regionrestriction": "2", "status": "%s"}, "actions": %s}""";

    @Test
    void salesRegionsLoadAndReturnWithConfirm() {
        JSONObject result = run(REGIONS.formatted("0", "[{\"operate\": \"confirm\"}]"));
        // With status 0 both the confirm button and its toolbar are made visible in a single
        // record.
        assertEquals(List.of("confirm", "advcontoolbarap"), record(result, 0, "visible").getJSONArray("keys"));
        assertTrue(record(result, 0, "visible").getBooleanValue("value"));
        assertEquals(JSONObject.parseObject("{\"addressIds\": [\"101\", \"102\"], \"regionrestriction\": \"2\"}"),
                record(result, 1, "returnData").getJSONObject("data"));
    }

    @Test
    void salesRegionsForAllRegionsDropTheAddressesAndLockByStatus() {
        // Status 1 hides and disables the controls on opening. Setting regionrestriction to 1
        // empties the address entry, so confirm returns an empty addressIds list.
        JSONObject result = run(REGIONS.formatted("1", "[{\"set\": \"regionrestriction\", \"value\": \"1\"}, {\"operate\": \"confirm\"}]"));
        assertFalse(record(result, 0, "visible").getBooleanValue("value"));
        assertFalse(record(result, 0, "enable").getBooleanValue("value"));
        assertEquals(0, result.getJSONObject("data").getJSONArray("entryentity").size());
        assertEquals(List.of(), record(result, 2, "returnData").getJSONObject("data").getJSONArray("addressIds"));
    }

    /**
     * The three rows chain: each qtyfrom equals the previous row's qtyto, giving 0–10, 10–50 and
     * 50–0, all in currency 1.
     */
    private static final String LADDER = """
            {"form": "pbd_ladderprice", "plugins": ["kd.scm.pbd.formplugin.edit.PbdLadderPriceEdit"],
             "params": {"status": "0", "ladderPrices": "[{\\"qtyfrom\\": 0, \\"qtyto\\": 10, \\"ladprice\\": 5, \\"currId\\": 1},
                        {\\"qtyfrom\\": 10, \\"qtyto\\": 50, \\"ladprice\\": 4, \\"currId\\": 1}, {\\"qtyfrom\\": 50, \\"qtyto\\": 0, \\"ladprice\\": 3, \\"currId\\": 1}]"},
             "store": {"bd_currency": [{"id": 1}]}, "actions": %s}""";

    @Test
    void ladderPriceKeepsTheRangesChained() {
        // Setting row 0's qtyto to 20 moves row 1's qtyfrom to 20. Setting row 1's qtyto to 5 (not
        // above 20) and then to null are both refused at steps 2 and 3, so row 1 keeps qtyto 50.
        JSONObject result = run(LADDER.formatted("""
                [{"set": "qtyto", "value": 20, "row": 0}, {"set": "qtyto", "value": 5, "row": 1}, {"set": "qtyto", "value": null, "row": 1}]"""));
        JSONObject data = result.getJSONObject("data");
        assertEquals(20, data.getJSONArray("entryentity").getJSONObject(1).getIntValue("qtyfrom"));
        assertEquals("“数量至”不能小于等于“数量从”。", record(result, 2, "notification").getString("text"));
        assertEquals("“数量至”不能小于等于“数量从”。", record(result, 3, "notification").getString("text"));
        assertEquals(50, data.getJSONArray("entryentity").getJSONObject(1).getIntValue("qtyto"));
    }

    @Test
    void ladderPriceInsertAndDeleteKeepTheFirstAndLastRows() {
        // Inserting with row 0 selected is refused at step 2. Deleting it is refused at step 3.
        // Inserting with rows 1 and 2 selected is refused at step 5. Inserting with row 1 selected
        // succeeds: the new row lands at index 1, starts at row 0's qtyto of 10, gets seq 2 and
        // currency 1, giving four rows.
        JSONObject result = run(LADDER.formatted("""
                [{"selectRows": "entryentity", "rows": [0]}, {"operate": "insertentry"}, {"operate": "deleteentry"},
                 {"selectRows": "entryentity", "rows": [1, 2]}, {"operate": "insertentry"},
                 {"selectRows": "entryentity", "rows": [1]}, {"operate": "insertentry"}]"""));
        assertEquals("不能选择首行数据进行插入。", record(result, 2, "notification").getString("text"));
        assertEquals("阶梯价至少需要设置两个区间，首尾两行不允许删除。", record(result, 3, "notification").getString("text"));
        assertEquals("不能选择多行数据进行插入。", record(result, 5, "notification").getString("text"));
        JSONObject inserted = result.getJSONObject("data").getJSONArray("entryentity").getJSONObject(1);
        assertEquals(10, inserted.getIntValue("qtyfrom"));
        assertEquals(2, inserted.getIntValue("seq"));
        assertEquals(List.of(1, 1, 1, 1), result.getJSONObject("data").getJSONArray("entryentity").stream().map(row -> ((JSONObject) row).getIntValue("cur")).toList());
        assertEquals(4, result.getJSONObject("data").getJSONArray("entryentity").size());
    }

    @Test
    void ladderPriceConfirmValidatesThenReturnsTheRanges() {
        // Price 0 on row index 1 makes confirm cancel with a 1-based row 2 message. After the
        // price is set to 4, confirm returns the three ranges, with the edited price under the
        // ladprice key, and closes.
        JSONObject result = run(LADDER.formatted("""
                [{"set": "price", "value": 0, "row": 1}, {"operate": "confirm"}, {"set": "price", "value": 4, "row": 1}, {"operate": "confirm"}]"""));
        assertEquals("第2行数据不完整,请检查。", record(result, 2, "notification").getString("text"));
        assertTrue(record(result, 2, "operation").getBooleanValue("cancelled"));
        JSONObject returned = record(result, 4, "returnData").getJSONObject("data");
        assertEquals(3, returned.getJSONArray("entry").size());
        assertEquals(4, returned.getJSONArray("entry").getJSONObject(1).getIntValue("ladprice"));
        assertNotNull(record(result, 4, "close"));
    }

    /**
     * Addresses 1–4 belong to emaltype 2, and id 5 has type 3 and is left out. Division 101 shares
     * its name with 102, but only 101 has parent 100. The second placeholder seeds existing
     * relation rows.
     */
    private static final String ADDRESSES = """
            {"form": "pbd_emaladdressmatch", "plugins": ["kd.scm.pbd.formplugin.edit.PbdEmalAddressEdit"],
             "params": {"emaltype": "2", "currentNodeId": "%s"},
             "store": {"pbd_emaladdress": [{"id": 1, "emaltype": "2", "name": "北京", "level": 1, "longnumber": "1"},
                                           {"id": 2, "emaltype": "2", "name": "朝阳", "level": 2, "longnumber": "1.2"},
                                           {"id": 3, "emaltype": "2", "name": "海淀", "level": 2, "longnumber": "1.3"},
                                           {"id": 4, "emaltype": "2", "name": "上海", "level": 1, "longnumber": "4"},
                                           {"id": 5, "emaltype": "3", "name": "北京", "level": 1, "longnumber": "1"}],
                       "bd_admindivision": [{"id": 100, "name": "北京", "level": 1}, {"id": 101, "name": "朝阳", "level": 2, "parent": 100},
                                            {"id": 102, "name": "朝阳", "level": 2, "parent": 900}, {"id": 103, "name": "上海", "level": 1}],
                       "pbd_maladdressrel": [%s]},
             "actions": [{"operate": "confirm"}]}""";

    @Test
    void addressMatchCountsThePlatformsAddressesAndMatchesThem() {
        // Node 0 takes all four type-2 addresses. The second text record shows the count.
        // Addresses 1, 2 and 4 match divisions 100, 101 and 103, and address 3 has no division of
        // its name, giving 4 total, 3 matched and 1 failed.
        JSONObject result = run(ADDRESSES.formatted("0", ""));
        assertEquals("将取京东", records(result, 0, "text").get(0).getString("text"));
        assertEquals("4", records(result, 0, "text").get(1).getString("text"));
        assertEquals(4, result.getJSONObject("data").getJSONArray("entryentity").size());
        assertEquals(JSONObject.parseObject("{\"sumCnt\": 4, \"successCnt\": 3, \"failCnt\": 1}"), record(result, 1, "returnData").getJSONObject("data"));
        List<JSONObject> saved = result.getJSONObject("store").getJSONObject("saved").getJSONArray("pbd_maladdressrel").toJavaList(JSONObject.class);
        assertEquals(List.of(100L, 101L, 103L), saved.stream().map(row -> row.getLong("addressid")).toList());
    }

    @Test
    void addressMatchUnderANodeTakesItsSubtree() {
        // Node 100 is related to longnumber 1, so only addresses 1, 1.2 and 1.3 are taken: 3
        // total, 2 matched and 1 failed.
        JSONObject result = run(ADDRESSES.formatted("100", "{\"id\": 7, \"addressid\": 100, \"emaltype\": \"2\", \"longnumber\": \"1\"}"));
        assertEquals("3", records(result, 0, "text").get(1).getString("text"));
        assertEquals(JSONObject.parseObject("{\"sumCnt\": 3, \"successCnt\": 2, \"failCnt\": 1}"), record(result, 1, "returnData").getJSONObject("data"));
    }
}
