package kd.scm.pbd.formplugin.edit.analyserpt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.ScriptTest;

/** The analysis report configuration and the analysis report page. */
class AnalyseReportTest extends ScriptTest {

    private static final String CONFIG = "\"form\": \"pbd_analyse_config\", \"kind\": \"bill\", \"plugins\": [\"kd.scm.pbd.formplugin.edit.analyserpt.PbdAnalyseConfigEdit\"]";

    @Test
    void configFromTemplateFillsCardsInLayoutOrderAndFilterDims() {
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
}
