/*
 * Each test runs one of three extra check items against a single pm_order row, through the service
 * that the item's type selects. The check helper joins the steps: it reads the item from the
 * store, queries only the order fields that item needs, and returns the service's result for the
 * asserts.
 */
package kd.scm.pbd.formplugin.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pbd.business.PbdBusinessFactory;
import kd.scm.pbd.business.indicator.model.PbdCheckInput;
import kd.scm.pbd.business.monitor.builder.PbdMonitorModelBuilder;
import kd.scm.pbd.business.monitor.model.PbdCheckItem;
import kd.scm.pbd.business.monitor.model.PbdCheckItemResult;
import kd.scm.pbd.business.monitor.service.PbdCheckService;
import kd.scm.pbd.business.monitor.util.PbdMonitorUtil;

/** What the check services compute: rule combination, weighted scores, total deduction with a veto, indicator formulas. */
class PbdCheckServiceTest {

    /**
     * This is a JSON fragment, not a whole object: one "pbd_check_item" key to be spliced into the
     * store. Its seven %s slots are filled in order: two rule formulas for item 71, then five
     * amount conditions for the sub-entries of 72 and 73. A new condition therefore needs its
     * argument in the matching place.
     */
    private static final String CHECK_ITEMS = """
            "pbd_check_item": [
             {"id": 71, "name": "Supplier amount", "type": "2", "assessmentmethod": "2", "dim": 31, "entryentity": [{"indicator": 41}],
              "checkentry": [{"bizobject": "pm_order", "checkresult": 51, "filtercondition_tag": %s},
                             {"bizobject": "pm_order", "checkresult": 52, "filtercondition_tag": %s}]},
             {"id": 72, "type": "1", "assessmentmethod": "1", "risklevelscore": 61, "entryentity": [
               {"indicator": 41, "isscore": true, "weight": 60, "subentryentity": [{"bizobject1": "pm_order", "filtercondition1_tag": %s, "itemscore": 100},
                                                                                  {"bizobject1": "pm_order", "filtercondition1_tag": %s, "itemscore": 50}]},
               {"indicator": 42, "isscore": true, "weight": 40, "subentryentity": [{"bizobject1": "pm_order", "filtercondition1_tag": %s, "itemscore": 100}]}]},
             {"id": 73, "type": "1", "assessmentmethod": "3", "risklevelscore": 61, "entryentity": [
               {"indicator": 41, "isscore": true, "subentryentity": [{"filtercondition1_tag": %s, "itemscore": 30}]},
               {"indicator": 42, "isscore": true, "subentryentity": [{"filtercondition1_tag": %s, "itemscore": 20, "veto": true, "checkresult1": 51}]}]}]
            """.formatted(CheckItemPluginsTest.formula("AMT > 120"), CheckItemPluginsTest.formula("AMT > 20 and amount < 60"),
            CheckItemPluginsTest.amountOver(60), CheckItemPluginsTest.amountOver(0), CheckItemPluginsTest.amountOver(40),
            CheckItemPluginsTest.amountOver(60), CheckItemPluginsTest.amountOver(90));

    @BeforeEach
    void fillStore() {
        // This cuts any text before the first brace. The next lines drop the last character, which
        // must be the store's closing brace, so the fragment joins as one more top-level key under
        // a new brace.
        String store = CheckItemPluginsTest.STORE.substring(CheckItemPluginsTest.STORE.indexOf('{'));
        Store.reset();
        Store.load(JSON.parseObject(store.substring(0, store.length() - 1) + ", " + CHECK_ITEMS + "}"));
    }

    private static PbdCheckItemResult check(long checkItemId, long orderId) {
        PbdCheckItem checkItem = PbdMonitorModelBuilder.getCheckItemById(checkItemId);
        PbdCheckInput input = new PbdCheckInput();
        input.setTargetFormId("pm_order");
        // Only the fields the check item asks for are selected (id, supplier and amount for item
        // 71), from the one order with the given id.
        input.setTargetObj(QueryServiceHelper.queryOne("pm_order", String.join(",", PbdMonitorUtil.getSelectFieldsByCheckItem("pm_order", checkItem)),
                new QFilter[] {new QFilter("id", "=", orderId)}));
        // The item's type code picks the implementation, so item 71 (type 2) and items 72 and 73
        // (type 1) go through different services.
        return PbdBusinessFactory.serviceOf(PbdCheckService.class, checkItem.getType()).check(checkItem, input);
    }

    @Test
    void ruleCombinationTakesTheFirstRuleWhoseIndicatorFormulaHolds() {
        assertEquals(List.of(41L), PbdMonitorModelBuilder.getCheckItemById(71L).getIndicatorIds());
        assertEquals(List.of("id", "supplier", "amount"),
                List.copyOf(PbdMonitorUtil.getSelectFieldsByCheckItem("pm_order", PbdMonitorModelBuilder.getCheckItemById(71L))));
        assertEquals(51L, check(71, 12).getCheckResultId());
        assertEquals(2, check(71, 12).getHitConditions().size());
        PbdCheckItemResult second = check(71, 13);
        assertEquals("Low", second.getCheckResultName());
    }

    @Test
    void weightedScoresAddUpToTheLevelOfTheScoreScheme() {
        PbdCheckItemResult big = check(72, 11);
        // compareTo is used rather than equals because BigDecimal.equals also compares scale, so
        // 100 and 100.00 would not match.
        assertEquals(0, new BigDecimal(100).compareTo(big.getScore()));
        assertEquals("None", big.getCheckResultName());
        PbdCheckItemResult small = check(72, 13);
        // The expected scores fit a weighted sum of the item scores. 100 is 60% of 100 plus 40% of
        // 100, and 30 is 60% of 50 with nothing from indicator 42.
        assertEquals(0, new BigDecimal(30).compareTo(small.getScore()));
        assertEquals("High", small.getCheckResultName());
    }

    @Test
    void totalDeductionTakesScoresOffAHundredAndAVetoDecides() {
        PbdCheckItemResult vetoed = check(73, 11);
        // 50 fits both deductions taken off a hundred (100 - 30 - 20). The veto on indicator 42's
        // sub-entry also carries check result 51, which the asserts below expect.
        assertEquals(0, new BigDecimal(50).compareTo(vetoed.getScore()));
        assertTrue(vetoed.isVeto());
        assertEquals(51L, vetoed.getCheckResultId());
        assertEquals("None", check(73, 12).getCheckResultName());
    }
}
