/*
 * Exercises the indicator and dimension edit plugins and their filter dialogs against one shared
 * STORE. The indicator, form and dim helpers splice STORE, params or data, and actions into a
 * script. showForm and f7Rows pick out one record kind at a step, where step 0 is the opening and
 * each later step is one action. Indicators of type 2 take their dimensions and sub-indicators
 * from basic indicators 41 and 42. The dimension dialogs build the filter, sort and post-filter
 * data that the indicator form stores.
 */
package kd.scm.pbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.ScriptTest;

/** Indicators, dimensions and their filter dialogs, on orders (pm_order) and receipts (pm_receive). */
class IndicatorPluginsTest extends ScriptTest {

    /**
     * STORE starts at the "store" key with no braces, so every caller puts a comma before it.
     * Dimension 31 maps pm_order to supplier and pm_receive to vendor. 32 maps orderdate, and 33
     * names a plugin. Indicators 41 and 42 are on pm_order, with dimensions {31, 32} and {31}. 43
     * is on pm_receive with 33. 44 lists 41 and 42 as sub-indicators.
     */
    private static final String STORE = """
            "store": {"bos_entityobject": [{"id": 1, "number": "pm_order"}, {"id": 2, "number": "pm_receive"}],
             "bd_supplier": [{"id": 1, "number": "S1", "name": "First"}, {"id": 2, "number": "S2", "name": "Second"}],
             "pm_order": [{"id": 11, "billno": "PO1", "supplier": 1, "orderdate": "2024-01-05", "amount": 100, "paid": 100},
                          {"id": 12, "billno": "PO2", "supplier": 1, "orderdate": "2024-02-10", "amount": 50, "paid": 20},
                          {"id": 13, "billno": "PO3", "supplier": 2, "orderdate": "2024-02-11", "amount": 30, "paid": 30}],
             "pbd_dim": [{"id": 31, "number": "SUP", "type": "1", "entryentity": [{"mappingentity": 1, "mappingfield": "supplier"},
                                                                               {"mappingentity": 2, "mappingfield": "vendor"}]},
                         {"id": 32, "number": "MON", "type": "2", "entryentity": [{"mappingentity": 1, "mappingfield": "orderdate"}]},
                         {"id": 33, "number": "PLG", "type": "3", "plugin": "kd.demo.DimPlugin"}],
             "pbd_indicator": [
               {"id": 41, "number": "AMT", "name": "Amount", "indicatortype": "1", "bizobject": 1,
                "calformula_tag": "{\\"expression\\": \\"sum(amount)\\"}", "dimentry": [{"indicatordim": 31}, {"indicatordim": 32}]},
               {"id": 42, "number": "CNT", "name": "Count", "indicatortype": "1", "bizobject": 1,
                "calformula_tag": "{\\"expression\\": \\"count(billno)\\"}", "dimentry": [{"indicatordim": 31}]},
               {"id": 43, "number": "RCV", "indicatortype": "1", "bizobject": 2, "dimentry": [{"indicatordim": 33}]},
               {"id": 44, "number": "AVG", "indicatortype": "2", "dimentry": [{"indicatordim": 31}],
                "entryentity": [{"subindicator": 41}, {"subindicator": 42}]}]}""";

    /**
     * Opens pbd_indicator in ADDNEW with number IND. The data fragment is appended after number,
     * so it must begin with a comma.
     */
    private static JSONObject indicator(String data, String actions) {
        return run("{\"form\": \"pbd_indicator\", \"plugins\": [\"kd.scm.pbd.formplugin.edit.PbdIndicatorEdit\"], \"kind\": \"base\","
                + " \"status\": \"ADDNEW\"," + STORE + ", \"data\": {\"number\": \"IND\"" + data + "}, \"actions\": [" + actions + "]}");
    }

    /**
     * The plugin argument is a class name relative to kd.scm.pbd.formplugin, and params is a
     * fragment without braces.
     */
    private static JSONObject form(String form, String plugin, String params, String actions) {
        return run("{\"form\": \"" + form + "\", \"plugins\": [\"kd.scm.pbd.formplugin." + plugin + "\"]," + STORE
                + ", \"params\": {" + params + "}, \"actions\": [" + actions + "]}");
    }

    private static JSONObject showForm(JSONObject result, int step) {
        return record(result, step, "showForm");
    }

    /**
     * The f7 record lists the ids the lookup offers, in order.
     */
    private static List<Object> f7Rows(JSONObject result, int step) {
        return record(result, step, "f7").getJSONArray("rows");
    }

    @Test
    void dimensionListOffersTheBusinessObjectsDimensionsNotYetChosen() {
        // Before bizobject is set, the lookup at step 1 offers nothing. With bizobject 1
        // (pm_order), the dimensions mapped to pm_order are 31 and 32. 31 is already in row 0, so
        // step 6 offers only 32. For the composite, 41 has {31, 32} and 42 has {31}, so only their
        // shared 31 is offered.
        JSONObject basic = indicator(", \"indicatortype\": \"1\", \"dimentry\": [{}]", """
                {"f7": "indicatordim", "row": 0}, {"set": "bizobject", "value": 1}, {"newRow": "dimentry"}, {"newRow": "dimentry"},
                {"set": "indicatordim", "value": 31, "row": 0}, {"f7": "indicatordim", "row": 1}""");
        assertEquals(List.of(), f7Rows(basic, 1));
        assertEquals(List.of(32L), f7Rows(basic, 6));
        JSONObject composite = indicator(", \"indicatortype\": \"2\", \"dimentry\": [{}],"
                + " \"entryentity\": [{\"subindicator\": 41}, {\"subindicator\": 42}]", "{\"f7\": \"indicatordim\", \"row\": 0}");
        assertEquals(List.of(31L), f7Rows(composite, 1));
    }

    @Test
    void subIndicatorListOffersIndicatorsWithAllTheChosenDimensions() {
        // The candidates are indicators having every chosen dimension, minus the one already in
        // row 0. With {31, 32}, 42 and 44 lack 32 and 41 is taken, so nothing is offered. With
        // {31} alone, 42 and 44 qualify, and 43 does not because it has only 33.
        JSONObject both = indicator(", \"indicatortype\": \"2\", \"dimentry\": [{\"indicatordim\": 31}, {\"indicatordim\": 32}],"
                + " \"entryentity\": [{\"subindicator\": 41}, {}]", "{\"f7\": \"subindicator\", \"row\": 1}");
        assertEquals(List.of(), f7Rows(both, 1));
        JSONObject one = indicator(", \"indicatortype\": \"2\", \"dimentry\": [{\"indicatordim\": 31}],"
                + " \"entryentity\": [{\"subindicator\": 41}, {}]", "{\"f7\": \"subindicator\", \"row\": 1}");
        assertEquals(List.of(42L, 44L), f7Rows(one, 1));
    }

    @Test
    void dataRangeSortAndPostFilterOpenTheirDialogsAndTakeBackTheResult() {
        // Steps: the data-range click opens the filter grid at step 1 for the pm_order entity
        // behind bizobject 1, and its result fills the field and its tag at step 2. The orderbys
        // click at step 3 sends the current orderbys_tag to pbd_fieldsort. The postfilters click
        // at step 4 passes entityId pm_order, and a null return leaves an empty string.
        JSONObject result = indicator(", \"indicatortype\": \"1\", \"bizobject\": 1, \"orderbys_tag\": \"[]\"", """
                {"click": "filtercondition"}, {"closed": "filtercondition", "returnData": {"data_desc": "amount > 10", "data_tag": "{}"}},
                {"click": "orderbys"}, {"click": "postfilters"}, {"closed": "postfilters", "returnData": null}""");
        JSONObject range = showForm(result, 1);
        assertEquals("pbd_largertextedit_fg", range.getString("formId"));
        assertEquals("pm_order", range.getJSONObject("params").getString("filterGridFormId"));
        assertEquals("参与计算的数据范围", range.getJSONObject("params").getString("caption"));
        assertEquals("amount > 10", result.getJSONObject("data").getString("filtercondition"));
        assertEquals("{}", result.getJSONObject("data").getString("filtercondition_tag"));
        assertEquals("pbd_fieldsort", showForm(result, 3).getString("formId"));
        assertEquals("[]", showForm(result, 3).getJSONObject("params").getString("largeTextValue"));
        assertEquals("pm_order", showForm(result, 4).getJSONObject("params").getString("entityId"));
        assertEquals("", result.getJSONObject("data").getString("postfilters"));
    }

    @Test
    void basicFormulaOpensTheEditorWithModelAndFieldTreeAndKeepsFiftyCharacters() {
        String text = "x".repeat(60);
        // The editor gets the basic caption and service, an indicator model carrying the dimension
        // row and sub-indicator rows, and a field tree whose last node lists the sub-indicator
        // numbers. The returned 60-character translation is cut to its first 50 characters for
        // calformula, while the tag keeps the whole returned JSON.
        JSONObject result = indicator(", \"indicatortype\": \"1\", \"bizobject\": 1, \"dimentry\": [{\"indicatordim\": 31}],"
                + " \"entryentity\": [{\"subindicator\": 42}]", "{\"click\": \"calformula\"}, {\"closed\": \"calformula\","
                + " \"returnData\": \"{\\\"expression\\\": \\\"sum(amount)\\\", \\\"localeExprTran\\\": {\\\"zh_CN\\\": \\\"" + text + "\\\"}}\"}");
        JSONObject params = showForm(result, 1).getJSONObject("params");
        assertEquals("基础指标表达式", params.getString("caption"));
        assertEquals("kd.scm.pbd.business.indicator.service.impl.PbdBasicIndicatorServiceImpl", params.getString("calService"));
        JSONObject model = JSON.parseObject(params.getString("indicator"));
        assertEquals("SUP", model.getJSONArray("indicatorDimEntryList").getJSONObject(0).getJSONObject("dim").getString("number"));
        assertEquals("CNT", model.getJSONArray("subIndicators").getJSONObject(0).getString("number"));
        JSONArray tree = JSON.parseObject(params.getString("treenodes")).getJSONArray("children");
        assertEquals("subindicator", tree.getJSONObject(tree.size() - 1).getString("id"));
        assertEquals("CNT", tree.getJSONObject(tree.size() - 1).getJSONArray("children").getJSONObject(0).getString("id"));
        assertEquals(text.substring(0, 50), result.getJSONObject("data").getString("calformula"));
        assertTrue(result.getJSONObject("data").getString("calformula_tag").contains("sum(amount)"));
        // Without a bizobject, clicking calformula opens no editor.
        JSONObject none = indicator(", \"indicatortype\": \"1\"", "{\"click\": \"calformula\"}");
        assertNull(showForm(none, 1));
    }

    @Test
    void compositeFormulaOpensTheEditorOverTheSubIndicatorsAndKeepsTheWholeText() {
        String text = "y".repeat(60);
        // For a composite, the editor gets type 1 and a tree rooted at the indicator's own number,
        // IND, with one child per sub-indicator. The 60-character translation is kept whole.
        JSONObject result = indicator(", \"indicatortype\": \"2\", \"entryentity\": [{\"subindicator\": 41}, {\"subindicator\": 42}]",
                "{\"click\": \"calformula\"}, {\"closed\": \"calformula\", \"returnData\": \"{\\\"expression\\\": \\\"AMT / CNT\\\","
                        + " \\\"localeExprTran\\\": {\\\"zh_CN\\\": \\\"" + text + "\\\"}}\"}");
        JSONObject params = showForm(result, 1).getJSONObject("params");
        assertEquals("复合指标表达式", params.getString("caption"));
        assertEquals(1, params.getIntValue("type"));
        JSONObject tree = JSON.parseObject(params.getString("treenodes"));
        assertEquals("IND", tree.getString("id"));
        assertEquals(List.of("AMT", "CNT"), tree.getJSONArray("children").stream()
                .map(node -> ((JSONObject) node).getString("id")).collect(Collectors.toList()));
        assertEquals(text, result.getJSONObject("data").getString("calformula"));
    }

    @Test
    void dimensionFilterOpensForTheSelectedRowWithTheMappedFieldAndFillsThatRow() {
        // With no row selected, the click at step 1 opens nothing. After row 1 (dimension 31) is
        // selected, step 3 opens pbd_dimfilters with that row's dimension. Its formId and field
        // come from 31's pm_receive mapping, which is vendor. The close fills only row 1.
        JSONObject result = indicator(", \"indicatortype\": \"1\", \"dimentry\": [{\"indicatordim\": 32}, {\"indicatordim\": 31}]", """
                {"click": "dimfilters"}, {"rowClick": "dimentry", "row": 1}, {"click": "dimfilters"},
                {"closed": "dimfilters", "returnData": {"data_desc": "A;", "data_tag": "{}"}}""");
        assertNull(showForm(result, 1));
        JSONObject params = showForm(result, 3).getJSONObject("params");
        assertEquals("pbd_dimfilters", showForm(result, 3).getString("formId"));
        assertEquals("31", params.getString("dimId"));
        assertEquals("pm_receive", params.getString("formId"));
        assertEquals("vendor", params.getString("field"));
        assertEquals("A;", result.getJSONObject("data").getJSONArray("dimentry").getJSONObject(1).getString("dimfilters"));
    }

    @Test
    void changesClearWhatDependsOnThem() {
        JSONObject result = indicator(", \"indicatortype\": \"1\", \"calformula\": \"f\", \"orderbys_tag\": \"[]\","
                + " \"dimentry\": [{\"indicatordim\": 31, \"timedim\": \"month\", \"dimfilters\": \"A;\"}]", """
                {"set": "indicatordim", "value": 32, "row": 0}""");
        // Concatenating the two values gives "" only if both are empty strings, because fastjson
        // returns null for missing keys and two nulls concatenate to "nullnull". Changing the
        // row's dimension therefore resets both fields to empty text.
        JSONObject row = result.getJSONObject("data").getJSONArray("dimentry").getJSONObject(0);
        assertEquals("", row.getString("timedim") + row.getString("dimfilters"));
        // Switching to type 2 empties both entries and resets calformula and orderbys_tag to empty
        // strings.
        JSONObject cleared = indicator(", \"indicatortype\": \"1\", \"calformula\": \"f\", \"orderbys_tag\": \"[]\","
                + " \"dimentry\": [{\"indicatordim\": 31}], \"entryentity\": [{\"subindicator\": 41}]", "{\"set\": \"indicatortype\", \"value\": \"2\"}");
        JSONObject data = cleared.getJSONObject("data");
        assertTrue(data.getJSONArray("dimentry").isEmpty() && data.getJSONArray("entryentity").isEmpty());
        assertEquals("", data.getString("calformula") + data.getString("orderbys_tag"));
    }

    @Test
    void genCommonDimsAppendsTheDimensionsAllSubIndicatorsShare() {
        // The dimension shared by 41 {31, 32} and 42 {31} is 31. After two runs there is still
        // exactly one row, so the blank starting row does not remain and repeating the run adds no
        // duplicate. Step 1 refreshes the dimentry view.
        JSONObject result = indicator(", \"indicatortype\": \"2\", \"dimentry\": [{}], \"entryentity\": [{\"subindicator\": 41}, {\"subindicator\": 42}]",
                "{\"operate\": \"gencommondim\"}, {\"operate\": \"gencommondim\"}");
        assertEquals("dimentry", record(result, 1, "updateView").getString("key"));
        JSONArray rows = result.getJSONObject("data").getJSONArray("dimentry");
        assertEquals(1, rows.size());
        assertEquals(31, rows.getJSONObject(0).getIntValue("indicatordim"));
    }

    @Test
    void formulaTrialComputesTheBasicIndicatorByDimensionOverThePickedOrders() {
        // Each escaping level doubles the backslashes, because the filter condition is a JSON
        // string inside the model, which is itself a JSON string inside the params. The filter
        // keeps amount > 40, and the only dimension is MON by month on orderdate.
        String model = "{\\\"filterCondition\\\": \\\"{\\\\\\\"filterRow\\\\\\\": [{\\\\\\\"fieldName\\\\\\\": \\\\\\\"amount\\\\\\\","
                + " \\\\\\\"compareType\\\\\\\": \\\\\\\">\\\\\\\", \\\\\\\"value\\\\\\\": [{\\\\\\\"value\\\\\\\": 40}]}]}\\\","
                + " \\\"indicatorDimEntryList\\\": [{\\\"dim\\\": {\\\"number\\\": \\\"MON\\\", \\\"type\\\": \\\"2\\\", \\\"dimEntryList\\\":"
                + " [{\\\"formId\\\": \\\"pm_order\\\", \\\"mappingField\\\": \\\"orderdate\\\"}]}, \\\"timeDim\\\": \\\"month\\\"}]}";
        // Orders 11 (January, 100), 12 (February, 50) and 13 (February, 30) are picked. The filter
        // drops 13, leaving one group per month: 2024-01 → 100 and 2024-02 → 50.
        JSONObject result = form("pbd_formula", "PbdFormulaEditPlugin", "\"formId\": \"pm_order\", \"indicator\": \"" + model + "\","
                + " \"calService\": \"kd.scm.pbd.business.indicator.service.impl.PbdBasicIndicatorServiceImpl\","
                + " \"formula\": \"{\\\"expression\\\": \\\"sum(amount)\\\"}\"",
                "{\"closed\": \"ccb_trycaldata\", \"selectedRows\": [11, 12, 13]}, {\"click\": \"trycal\"}");
        JSONArray trial = JSON.parseArray(showForm(result, 2).getJSONObject("params").getString("largeTextValue"));
        assertEquals(2, trial.size());
        assertEquals("2024-01", trial.getJSONObject(0).getString("MON"));
        assertEquals(100, trial.getJSONObject(0).getIntValue("value"));
        assertEquals(50, trial.getJSONObject(1).getIntValue("value"));
    }

    @Test
    void formulaTrialComputesTheCompositeIndicatorFromItsSubIndicators() {
        // No data is picked, and the service computes AMT / CNT per supplier of indicator 44.
        // Supplier 1 gives (100+50)/2 = 75, and supplier 2 gives 30/1 = 30.
        JSONObject result = form("pbd_formula", "PbdFormulaEditPlugin", "\"indicatorId\": 44, \"type\": 1,"
                + " \"calService\": \"kd.scm.pbd.business.indicator.service.impl.PbdCompositeIndicatorServiceImpl\","
                + " \"formula\": \"{\\\"expression\\\": \\\"AMT / CNT\\\"}\"", "{\"click\": \"trycal\"}");
        JSONArray trial = JSON.parseArray(showForm(result, 1).getJSONObject("params").getString("largeTextValue"));
        assertEquals(1, trial.getJSONObject(0).getIntValue("SUP"));
        assertEquals(75, trial.getJSONObject(0).getIntValue("value"));
        assertEquals(30, trial.getJSONObject(1).getIntValue("value"));
    }

    @Test
    void indicatorListIsRefusedByTheFeatureLicenceOfItsApp() {
        // The list plugin cancels opening and points to bos_licensecheck. The message carries an
        // identifier for app mcm, and a different one when no app is given.
        JSONObject result = run("{\"form\": \"pbd_indicator\", \"plugins\": [\"kd.scm.pbd.formplugin.list.PbdIndicatorList\"],"
                + " \"kind\": \"list\", \"app\": \"mcm\"}");
        assertFalse(result.getBooleanValue("opened"));
        JSONObject cancelled = record(result, 0, "cancelled");
        assertTrue(cancelled.getString("message").contains("32WSHW0OE+O7"));
        assertEquals("bos_licensecheck", cancelled.getJSONObject("cancelForm").getString("formId"));
        assertTrue(record(run("{\"form\": \"pbd_indicator\", \"plugins\": [\"kd.scm.pbd.formplugin.list.PbdIndicatorList\"],"
                + " \"kind\": \"list\"}"), 0, "cancelled").getString("message").contains("181/2AWNX/C6"));
    }

    /**
     * Row 0 maps pm_order to supplier, and row 1 is blank, ready to map a second entity.
     */
    private static JSONObject dim(String actions) {
        return run("{\"form\": \"pbd_dim\", \"plugins\": [\"kd.scm.pbd.formplugin.edit.PbdDimEdit\"], \"kind\": \"base\", \"status\": \"ADDNEW\","
                + STORE + ", \"data\": {\"number\": \"SUP\", \"type\": \"1\", \"entryentity\": [{\"mappingentity\": 1, \"mappingfield\": \"supplier\","
                + " \"mappingfieldname\": \"supplier\"}, {}]}, \"actions\": [" + actions + "]}");
    }

    /**
     * Returns the ids under the first child of the tree's root, that is, the field nodes of the
     * offered entity.
     */
    private static List<Object> treeIds(JSONObject shown) {
        JSONObject head = JSON.parseObject(shown.getJSONObject("params").getString("treenodes")).getJSONArray("children").getJSONObject(0);
        return head.getJSONArray("children").stream().map(node -> ((JSONObject) node).get("id")).collect(Collectors.toList());
    }

    @Test
    void dimensionMapsEachEntityOnceAndPicksItsFieldInATreeOfTheSameKind() {
        // Steps: the entity lookup on row 1 offers only 2, because row 0 already maps entity 1.
        // Clicking mappingfield after row 1 is set to pm_receive opens a tree holding only vendor
        // (step 3), and the close fills row 1's field and its name. For row 0, type 1 offers
        // supplier. After the type changes to 2, only orderdate is offered, so the tree follows
        // the dimension type.
        JSONObject result = dim("""
                {"f7": "mappingentity", "row": 1}, {"set": "mappingentity", "value": 2, "row": 1}, {"click": "mappingfield"},
                {"closed": "ccb_mappingfield", "returnData": "vendor"}, {"rowClick": "entryentity", "row": 0}, {"click": "mappingfield"},
                {"set": "type", "value": "2"}, {"click": "mappingfield"}""");
        assertEquals(List.of(2L), f7Rows(result, 1));
        assertEquals(List.of("vendor"), treeIds(showForm(result, 3)));
        JSONObject row = result.getJSONObject("data").getJSONArray("entryentity").getJSONObject(1);
        assertEquals("vendor", row.getString("mappingfield"));
        assertEquals("vendor", row.getString("mappingfieldname"));
        assertEquals(List.of("supplier"), treeIds(showForm(result, 6)));
        assertEquals(List.of("orderdate"), treeIds(showForm(result, 8)));
    }

    @Test
    void relatedFieldsOfferTheRowEntitysFieldsAndChangesClearTheRow() {
        // Clicking row 0's relatedfields at step 1 lists the pm_order fields, including the
        // supplier's number and name and the billentry fields. Clearing mappingfield on row 0 also
        // clears mappingfieldname and relatedfields. Row 1 can still take entity 2, which no other
        // row maps.
        JSONObject result = dim("""
                {"rowClick": "entryentity", "row": 0, "field": "relatedfields"}, {"set": "relatedfields", "value": "supplier.name", "row": 0},
                {"set": "mappingfield", "value": "", "row": 0}, {"set": "mappingentity", "value": 2, "row": 1}""");
        List<Object> values = record(result, 1, "comboItems").getJSONArray("items").stream()
                .map(item -> ((JSONObject) item).get("value")).collect(Collectors.toList());
        assertEquals(List.of("billno", "supplier", "supplier.number", "supplier.name", "orderdate", "amount", "paid", "billentry",
                "billentry.material", "billentry.qty"), values);
        JSONObject row = result.getJSONObject("data").getJSONArray("entryentity").getJSONObject(0);
        assertEquals("", row.getString("mappingfieldname") + row.getString("relatedfields"));
        assertEquals(2, result.getJSONObject("data").getJSONArray("entryentity").getJSONObject(1).getIntValue("mappingentity"));
    }

    @Test
    void dimensionFiltersLoadTheRowsEditAConditionOnTheRelatedFieldsAndReturnThem() {
        // Two filter rows are loaded: big has a condition name and small has none. Map.of gives no
        // key order, which is why params are serialized and stripped of their outer braces rather
        // than written by hand.
        String filters = JSON.toJSONString(Map.of("dimFilters", List.of(Map.of("value", "big", "name", "amount > 40"), Map.of("value", "small"))));
        JSONObject result = form("pbd_dimfilters", "PbdDimFiltersPlugin", JSON.toJSONString(Map.of("type", "1", "formId", "pm_order",
                "field", "supplier", "lock", true, "largeTextValue", filters)).replaceAll("^\\{|}$", ""), """
                {"rowClick": "entryentity", "row": 1}, {"click": "filterconditionjson"},
                {"closed": "filterconditionjson", "returnData": {"data_desc": "amount < 10", "data_tag": "{}"}}, {"operate": "ok"}""");
        // With lock set, step 0 records a fieldProperty whose value is the asserted text.
        assertEquals("关闭", record(result, 0, "fieldProperty").getString("value"));
        // Step 2 opens the filter grid on the mapped field plus its name and number. OK at step 4
        // joins each row's name with a trailing semicolon, so the edited row contributes amount <
        // 10. Every returned row carries the formId pm_order.
        JSONObject params = showForm(result, 2).getJSONObject("params");
        assertEquals(List.of("supplier", "supplier.name", "supplier.number"), JSON.parseArray(params.getString("filterGridFields")));
        JSONObject returned = record(result, 4, "returnData").getJSONObject("data");
        assertEquals("amount > 40;amount < 10;", returned.getString("data_desc"));
        JSONArray returnedFilters = JSON.parseObject(returned.getString("data_tag")).getJSONArray("dimFilters");
        assertEquals("{}", returnedFilters.getJSONObject(1).getString("filterConditionJson"));
        assertEquals("pm_order", returnedFilters.getJSONObject(0).getString("formId"));
        // Without loaded rows the grid still opens at step 1. The fields are compared as a set
        // because their order is not fixed.
        JSONObject noEntry = form("pbd_dimfilters", "PbdDimFiltersPlugin", "\"type\": \"1\", \"formId\": \"pm_receive\", \"field\": \"vendor\"",
                "{\"click\": \"filterconditionjson\"}");
        assertEquals(Set.of("vendor", "vendor.name", "vendor.number"),
                Set.copyOf(JSON.parseArray(showForm(noEntry, 1).getJSONObject("params").getString("filterGridFields"), String.class)));
    }

    @Test
    void dimensionFiltersDescribeATimeDimensionOrAPlugin() {
        // A time dimension describes its timeDim, where quarter becomes the asserted word. A
        // plugin dimension describes itself by the plugin class stored on pbd_dim row 33. Type 1
        // without a formId and field opens no grid.
        JSONObject time = form("pbd_dimfilters", "PbdDimFiltersPlugin", JSON.toJSONString(Map.of("type", "2",
                "largeTextValue", "{\"timeDim\": \"quarter\"}")).replaceAll("^\\{|}$", ""), "{\"operate\": \"ok\"}");
        assertEquals("季度", record(time, 1, "returnData").getJSONObject("data").getString("data_desc"));
        JSONObject plugin = form("pbd_dimfilters", "PbdDimFiltersPlugin", "\"type\": \"3\", \"dimId\": \"33\"", "{\"operate\": \"ok\"}");
        assertEquals("kd.demo.DimPlugin", record(plugin, 1, "returnData").getJSONObject("data").getString("data_desc"));
        assertNull(showForm(form("pbd_dimfilters", "PbdDimFiltersPlugin", "\"type\": \"1\"", "{\"click\": \"filterconditionjson\"}"), 1));
    }

    @Test
    void postFiltersOfferTheEntitysFieldsAndReturnTheCompleteRowsWithASummary() {
        // Steps: the two new rows are steps 1 and 5, and OK is step 7. Row 2 has only a left
        // field, so it is left out of data_tag, which holds 2 rows. Each kept row is described as
        // "left operator right" and joined by semicolons. The right field supplier.number shows as
        // number.
        String loaded = JSON.toJSONString(List.of(Map.of("leftField", "amount", "operator", "equals", "rightField", "paid")));
        JSONObject result = form("pbd_postfilter", "PbdPostFilterPlugin", JSON.toJSONString(Map.of("entityId", "pm_order",
                "largeTextValue", loaded)).replaceAll("^\\{|}$", ""), """
                {"newRow": "entryentity"}, {"set": "leftfield", "value": "billno", "row": 1}, {"set": "operator", "value": "starts_with", "row": 1},
                {"set": "rightfield", "value": "supplier.number", "row": 1}, {"newRow": "entryentity"}, {"set": "leftfield", "value": "paid", "row": 2},
                {"click": "btnok"}""");
        assertEquals("Amount", record(result, 0, "comboItems").getJSONArray("items").getJSONObject(4).getString("caption"));
        JSONObject returned = record(result, 7, "returnData").getJSONObject("data");
        assertEquals("Amount 等于 Paid;Order No 以...开头 number", returned.getString("data_desc"));
        assertEquals(2, JSON.parseArray(returned.getString("data_tag")).size());
        assertEquals("close", record(form("pbd_postfilter", "PbdPostFilterPlugin", "\"entityId\": \"pm_order\"", "{\"click\": \"btncancel\"}"),
                1, "close").getString("type"));
    }

    private static JSONObject filterGrid(String actions) {
        // The loaded condition is amount > 40. filterGridFields limits the columns to amount and
        // qty, filterrowsize allows two rows, and hideDesc is set.
        String condition = JSON.toJSONString(Map.of("filterRow", List.of(Map.of("fieldName", "amount", "compareType", ">",
                "value", List.of(Map.of("value", 40))))));
        return form("pbd_largertextedit_fg", "PbdLargerTextEditFilterGridPlugin", JSON.toJSONString(Map.of("filterGridFormId", "pm_order",
                "filterGridFields", "[\"amount\", \"qty\"]", "desc", "Range", "hideDesc", true, "filterrowsize", 2,
                "largeTextValue", condition)).replaceAll("^\\{|}$", ""), actions);
    }

    @Test
    void filterGridOffersTheAllowedColumnsAndReturnsTheConditionWithItsText() {
        // At step 0 the grid offers only the allowed columns, the visible record concerns desc,
        // and desc holds the given text. OK returns the condition as text together with its JSON,
        // where the value 40 is kept as a number.
        JSONObject result = filterGrid("{\"operate\": \"ok\"}");
        assertEquals(List.of("amount", "qty"), record(result, 0, "filterColumns").getJSONArray("fieldNames"));
        assertEquals(List.of("desc"), record(result, 0, "visible").getJSONArray("keys"));
        assertEquals("Range", result.getJSONObject("data").getString("desc"));
        JSONObject returned = record(result, 1, "returnData").getJSONObject("data");
        assertEquals("amount > 40", returned.getString("data_desc"));
        assertEquals(40, JSON.parseObject(returned.getString("data_tag")).getJSONArray("filterRow").getJSONObject(0)
                .getJSONArray("value").getJSONObject(0).getIntValue("value"));
    }

    @Test
    void filterGridShowsARangeAndRefusesMoreRowsThanAllowed() {
        // The filterGrid action replaces the condition at step 1, and OK is step 2. A between row
        // is described as "amount between 10 ~ 60". Three rows exceed filterrowsize 2, which gives
        // a notification and no returnData.
        String between = "{\"fieldName\": \"amount\", \"compareType\": \"between\", \"value\": [{\"value\": 10}, {\"value\": 60}]}";
        JSONObject range = filterGrid("{\"filterGrid\": \"filtergridap\", \"condition\": {\"filterRow\": [" + between + "]}}, {\"operate\": \"ok\"}");
        assertEquals("amount between 10 ~ 60", record(range, 2, "returnData").getJSONObject("data").getString("data_desc"));
        JSONObject tooMany = filterGrid("{\"filterGrid\": \"filtergridap\", \"condition\": {\"filterRow\": [" + between + ", " + between + ", "
                + between + "]}}, {\"operate\": \"ok\"}");
        assertEquals("仅支持录入2行触发条件。", record(tooMany, 2, "notification").getString("text"));
        assertNull(record(tooMany, 2, "returnData"));
    }
}
