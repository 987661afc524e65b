/*
 * Tests the analysis report configuration bill (PbdAnalyseConfigEdit on pbd_analyse_config), the
 * report page (PbdAnalyseTemplateEdit on pur_analyse_rpt) and the card chart that the page opens.
 * Each script is built by joining strings. CONFIG or PAGE gives the form and plugins, and STORE
 * gives the indicators, orders and card component. STORED_CONFIG adds a saved configuration whose
 * cards and dimensions differ from the template. The last test feeds the params of the page's card
 * showForm into a second run of the card form, so the page query and the card computation are
 * checked end to end.
 */
package kd.scm.pbd.formplugin.edit.analyserpt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.ScriptTest;
import kd.sdk.scm.pbd.analyse.PbdAnalyseQueryContext;
import kd.sdk.scm.pbd.analyse.PbdQueryConfig;
import kd.sdk.scm.pbd.analyse.filter.AbstractPbdQueryFilter;

/** The analysis report configuration and the analysis report page. */
class AnalyseReportTest extends ScriptTest {

    /**
     * A fragment without braces, so each test opens the object with "{" and appends status, store
     * and actions after it.
     */
    private static final String CONFIG = "\"form\": \"pbd_analyse_config\", \"kind\": \"bill\", \"plugins\": [\"kd.scm.pbd.formplugin.edit.analyserpt.PbdAnalyseConfigEdit\"]";

    @Test
    void configFromTemplateFillsCardsInLayoutOrderAndFilterDims() {
        // A new config for pur_analyse_rpt takes its name from the entity metadata. The three
        // cards and four dimensions come from that template form itself, and the cards are
        // numbered 1 to 3 in layout order.
        JSONObject result = run("{" + CONFIG + """
                , "status": "ADDNEW", "params": {"entityId": "pur_analyse_rpt"},
                 "store": {"bos_entitymeta": [{"id": 11, "number": "pur_analyse_rpt", "name": "Purchase analysis"}]}}""");
        JSONObject data = result.getJSONObject("data");
        assertEquals("Purchase analysis", data.getString("name"));
        List<JSONObject> cards = data.getJSONArray("entryentity").toJavaList(JSONObject.class);
        assertEquals(List.of("card_a", "card_b", "card_c"), cards.stream().map(card -> card.getString("cardkd")).toList());
        assertEquals(List.of(1, 2, 3), cards.stream().map(card -> card.getInteger("cardnumber")).toList());
        List<JSONObject> dims = data.getJSONArray("filterdimmapentry").toJavaList(JSONObject.class);
        assertEquals(List.of("id", "startdate", "enddate", "supplier"), dims.stream().map(dim -> dim.getString("propertykey")).toList());
        assertEquals("Start date", dims.get(1).getString("propertyname"));
    }

    /** Orders 901 to 903; indicators 501 (their sum, with sub-indicator 502) and 503 of type 2; card component 301 binds 501. */
    private static final String STORE = """
            "bos_entitymeta": [{"id": 11, "number": "pur_analyse_rpt", "name": "Purchase analysis"}],
            "bos_formmeta": [{"id": 7, "number": "pbd_card_echarts"}], "pbd_cardtpl": [{"id": 201, "number": "T1", "card": 7}],
            "bos_entityobject": [{"id": 31, "number": "pur_rptorder"}], "bd_supplier": [{"id": 61, "number": "S1"}],
            "pur_rptorder": [{"id": 901, "billdate": "2020-01-10", "amount": 5, "supplier": 61}, {"id": 902, "billdate": "2020-06-10", "amount": 7},
              {"id": 903, "billdate": "2021-01-10", "amount": 11}],
            "pbd_indicator": [{"id": 501, "number": "I1", "indicatortype": "1", "bizobject": 31, "calformula_tag": "{\\"expression\\": \\"sum(amount)\\"}", "entryentity": [{"subindicator": 502}]},
              {"id": 502, "number": "I2", "indicatortype": "1", "bizobject": 31}, {"id": 503, "number": "I3", "indicatortype": "2"}],
            "pbd_cardcomp": [{"id": 301, "number": "C1", "cardtpl": 201, "cardoptionbindvalue_tag":
              "{\\"series\\": {\\"optionItemKey\\": \\"series\\", \\"optionalType\\": \\"2\\", \\"optionalConfig\\": {\\"formId\\": \\"pbd_indicator_databind\\"}, \\"bindValue\\": \\"[501]\\"}}"}]""";

    @Test
    void configTemplateClearedEmptiesNumberAndName() {
        // Choosing template 11 and then clearing it empties the number but leaves the three card
        // rows.
        JSONObject result = run("{" + CONFIG + ", \"status\": \"ADDNEW\", \"store\": {" + STORE + """
                }, "actions": [{"set": "analysetpl", "value": 11}, {"set": "analysetpl", "value": null}]}""");
        assertEquals("", result.getJSONObject("data").getString("number"));
        assertEquals(3, result.getJSONObject("data").getJSONArray("entryentity").size());
    }

    @Test
    void configCustomFilterClassMustExtendTheSdkFilter() {
        // Row 1 is the startdate dimension, and each action is one step. Step 2 refuses a class
        // that does not extend AbstractPbdQueryFilter, and step 3 one that cannot be found. Step 4
        // accepts the nested SupplierFilter without a notification and stores its binary name with
        // the $ separator.
        JSONObject result = run("{" + CONFIG + ", \"status\": \"ADDNEW\", \"params\": {\"entityId\": \"pur_analyse_rpt\"}, \"store\": {" + STORE + """
                }, "actions": [{"set": "filtertype", "value": "4", "row": 1}, {"set": "filterclass", "value": "java.lang.String", "row": 1}, {"set": "filterclass", "value": "no.SuchFilter", "row": 1},
                  {"set": "filterclass", "value": "kd.scm.pbd.formplugin.edit.analyserpt.AnalyseReportTest$SupplierFilter", "row": 1}]}""");
        assertEquals("自定义过滤类型必须继承类AbstractPbdQueryFilter。", record(result, 2, "notification").getString("text"));
        assertEquals("未找到自定义类。", record(result, 3, "notification").getString("text"));
        assertEquals(null, record(result, 4, "notification"));
        assertEquals(AnalyseReportTest.SupplierFilter.class.getName(),
                result.getJSONObject("data").getJSONArray("filterdimmapentry").getJSONObject(1).getString("filterclass"));
    }

    /** A custom filter: the supplier dimension is never reset. */
    public static class SupplierFilter extends AbstractPbdQueryFilter {
        /**
         * The empty body leaves the dimension's value untouched, which
         * pageResetClearsTheFilterDimensionsButACustomFiltersOwn relies on.
         */
        @Override
        public void resetPbdAnalyseQuery(PbdAnalyseQueryContext context, PbdQueryConfig config, IDataModel model) {
        }
    }

    /** A stored config of pur_analyse_rpt: cards a (component 301) and c, date range and supplier dimensions. */
    private static final String STORED_CONFIG = """
            , "pbd_analyse_config": [{"id": 1, "number": "pur_analyse_rpt", "analysetpl": 11, "enable": "1",
              "entryentity": [{"cardkd": "card_c", "cardnumber": 2}, {"cardkd": "card_a", "cardnumber": 1, "cardcomp": 301}, {"cardkd": "card_x", "cardnumber": 3}],
              "filterdimmapentry": [{"propertykey": "startdate", "filtertype": "2", "subentryentity": [{"indicator": 501, "field": "billdate"}]},
                {"propertykey": "enddate", "filtertype": "3", "subentryentity": [{"indicator": 501, "field": "billdate"}]},
                {"propertykey": "supplier", "filtertype": "1", "subentryentity": [{"indicator": 502, "field": "supplier"}]},
                {"propertykey": "gone"}]}]""";

    @Test
    void configLoadAdjustsCardsAndDimsToTheTemplate() {
        // Loading the stored config against the template drops card_x, adds card_b and renumbers
        // the cards 1 to 3 by layout. It also drops the gone dimension, appends the missing id
        // dimension last, and warns at step 0 that the template changed.
        JSONObject result = run("{" + CONFIG + ", \"status\": \"EDIT\", \"pkId\": 1, \"store\": {" + STORE + STORED_CONFIG + "}}");
        assertEquals("分析报告模板已被调整，请调整后保存。", record(result, 0, "notification").getString("text"));
        JSONObject data = result.getJSONObject("data");
        List<JSONObject> cards = data.getJSONArray("entryentity").toJavaList(JSONObject.class);
        assertEquals(List.of("card_a:1", "card_b:2", "card_c:3"), cards.stream().map(card -> card.getString("cardkd") + ":" + card.getInteger("cardnumber")).toList());
        List<JSONObject> dims = data.getJSONArray("filterdimmapentry").toJavaList(JSONObject.class);
        assertEquals(List.of("startdate", "enddate", "supplier", "id"), dims.stream().map(dim -> dim.getString("propertykey")).toList());
    }

    @Test
    void configFieldPickerOpensBusinessObjectFieldsAndTakesTheChoice() {
        // Row 2 is the supplier dimension, and its detail row uses indicator 502, whose business
        // object 31 is pur_rptorder. So the field picker at step 3 lists that object's fields, the
        // returned id is written to the detail, and step 4 refreshes subentryentity.
        JSONObject result = run("{" + CONFIG + ", \"status\": \"EDIT\", \"pkId\": 1, \"store\": {" + STORE + STORED_CONFIG + """
                }, "actions": [{"rowClick": "filterdimmapentry", "row": 2}, {"rowClick": "subentryentity", "row": 0}, {"click": "field"},
                  {"closed": "fieldcallback", "returnData": {"id": "supplier.number", "text": "Supplier.Number"}}]}""");
        JSONObject shown = record(result, 3, "showForm");
        assertEquals("ide_fieldselect", shown.getString("formId"));
        assertEquals("pur_rptorder", shown.getJSONObject("params").getString("formId"));
        assertEquals(true, shown.getJSONObject("params").getString("treenodes").contains("billdate"));
        JSONObject detail = result.getJSONObject("data").getJSONArray("filterdimmapentry").getJSONObject(2).getJSONArray("subentryentity").getJSONObject(0);
        assertEquals("supplier.number", detail.getString("field"));
        assertEquals("subentryentity", record(result, 4, "updateView").getString("key"));
    }

    @Test
    void configIndicatorListOffersTheCardsIndicatorsAndTheirSubIndicators() {
        JSONObject result = run("{" + CONFIG + ", \"status\": \"EDIT\", \"pkId\": 1, \"store\": {" + STORE + STORED_CONFIG + """
                }, "actions": [{"rowClick": "filterdimmapentry", "row": 0}, {"rowClick": "subentryentity", "row": 0}, {"f7": "indicator", "row": 0}]}""");
        // The startdate dimension's indicator lookup offers 501, which card_a's component 301
        // binds, and its sub-indicator 502; indicator 503, of type 2, is not offered.
        assertEquals(List.of(501L, 502L), record(result, 3, "f7").getJSONArray("rows").toJavaList(Long.class));
    }

    private static final String PAGE = "\"form\": \"pur_analyse_rpt\", \"plugins\": [\"kd.scm.pbd.formplugin.edit.analyserpt.PbdAnalyseTemplateEdit\"]";

    @Test
    void pageDatesDefaultToTheLastYearAndOpeningQueriesTheCards() {
        // Only card_a has a card component, so opening shows exactly one card. The default start
        // date is the end date one year earlier, which the test checks by swapping the year. The
        // date dimensions put billdate >= and <= on indicator 501, and the supplier dimension
        // filters sub-indicator 502.
        JSONObject result = run("{" + PAGE + ", \"store\": {" + STORE + STORED_CONFIG + "}, \"data\": {\"supplier\": 61}}");
        JSONObject data = result.getJSONObject("data");
        int year = Integer.parseInt(data.getString("enddate").substring(0, 4));
        assertEquals((year - 1) + data.getString("enddate").substring(4), data.getString("startdate"));
        JSONObject card = record(result, 0, "showForm");
        assertEquals("pbd_card_echarts", card.getString("formId"));
        assertEquals("gridcontainerap", card.getString("targetKey"));
        assertEquals("{\"cardId\":\"card_a\",\"ifDesignMode\":\"false\"}", card.getJSONObject("custParam").toJSONString());
        assertEquals(1, records(result, 0, "showForm").size());
        JSONObject input = JSON.parseObject(card.getJSONObject("params").getString("cardParseInput"));
        JSONObject indicator = input.getJSONArray("indicatorList").getJSONObject(0);
        List<JSONObject> rows = JSON.parseObject(indicator.getString("filterCondition")).getJSONArray("filterRow").toJavaList(JSONObject.class);
        assertEquals(List.of("billdate >=", "billdate <="), rows.stream().map(row -> row.getString("fieldName") + " " + row.getString("compareType")).toList());
        String subFilter = indicator.getJSONArray("subIndicators").getJSONObject(0).getString("filterCondition");
        assertEquals("supplier", JSON.parseObject(subFilter).getJSONArray("filterRow").getJSONObject(0).getString("fieldName"));
    }

    @Test
    void pageQueryStopsWithoutConfigOrWithStartAfterEnd() {
        // Without STORED_CONFIG there is no usable config, so the warning comes at step 0. A start
        // date in 2030 lies after the default end date, so the query at step 2 is refused and no
        // card opens.
        JSONObject result = run("{" + PAGE + ", \"store\": {" + STORE + "}}");
        assertEquals("未找到可用的分析模板配置信息。", record(result, 0, "notification").getString("text"));
        result = run("{" + PAGE + ", \"store\": {" + STORE + STORED_CONFIG + """
                }, "actions": [{"set": "startdate", "value": "2030-01-01"}, {"operate": "query"}]}""");
        assertEquals("“Start date”不能大于“End date”。", record(result, 2, "notification").getString("text"));
        assertEquals(null, record(result, 2, "showForm"));
    }

    @Test
    void pageResetClearsTheFilterDimensionsButACustomFiltersOwn() {
        // Turns the supplier dimension into custom type 4 with SupplierFilter; reset clears both
        // dates but keeps supplier 61, since that filter's reset does nothing.
        String store = STORED_CONFIG.replace("\"filtertype\": \"1\"", "\"filtertype\": \"4\", \"filterclass\": \"" + SupplierFilter.class.getName() + "\"");
        JSONObject result = run("{" + PAGE + ", \"store\": {" + STORE + store + "}, \"data\": {\"supplier\": 61}, \"actions\": [{\"operate\": \"reset\"}]}");
        JSONObject data = result.getJSONObject("data");
        assertEquals(null, data.get("startdate"));
        assertEquals(null, data.get("enddate"));
        assertEquals(61, data.getIntValue("supplier"));
    }

    @Test
    void pageCardComputesItsIndicatorWithinThePageDatesAndAClickListsItsBills() {
        // Step 4 holds the query's card; its params replay the card as a run of its own over the
        // same STORE.
        JSONObject result = run("{" + PAGE + ", \"store\": {" + STORE + STORED_CONFIG + """
                }, "actions": [{"set": "supplier", "value": 61}, {"set": "startdate", "value": "2020-01-01"}, {"set": "enddate", "value": "2020-12-31"}, {"operate": "query"}]}""");
        JSONObject params = record(result, 4, "showForm").getJSONObject("params");
        // new JSONObject(true) keeps insertion order, so the script lists form, plugins, params,
        // store and actions in that order.
        JSONObject card = new JSONObject(true);
        card.put("form", "pbd_card_echarts");
        card.put("plugins", List.of("kd.scm.pbd.formplugin.PbdCardEchartsPlugin"));
        card.put("params", params);
        card.put("store", JSON.parseObject("{" + STORE + "}"));
        card.put("actions", JSON.parseArray("[{\"chartClick\": \"customchartap\", \"seriesType\": \"bar\", \"seriesIndex\": 0, \"dataIndex\": 0}]"));
        JSONObject cardResult = run(card.toJSONString());
        JSONObject list = record(cardResult, 1, "showForm");
        assertEquals("bos_list", list.getString("formId"));
        // Orders 901 and 902 fall in 2020 and 903 does not; clicking the first bar lists only 901,
        // the one of those two with supplier 61.
        assertEquals(List.of(901L), list.getJSONObject("list").getJSONArray("linkQueryPkIds").toJavaList(Long.class));
        JSONObject option = record(cardResult, 0, "fieldProperty").getJSONObject("value");
        // The series value is the sum of amount over 2020: 5 + 7 = 12.
        assertEquals(12, option.getJSONArray("series").getIntValue(0));
    }
}
