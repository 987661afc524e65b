/*
 * Calls the credit helper methods directly on data loaded into Store, without running a form
 * script. load replaces the whole store before a case, and entity builds a DynamicObject of a
 * named entity type from JSON. The cases cover the operator combo on a rule form, the JSON field
 * tree built from FieldProp lists, the expansion of orgs to their subordinates, and the org check
 * on a link's rows.
 */
package kd.scm.pbd.formplugin.digitalcredit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.scm.pbd.common.entity.FieldProp;
import kd.scm.pbd.common.utils.PbdCreditUtils;
import kd.scm.pbd.formplugin.util.PbdCreditPluginUtils;
import kd.scm.pbd.formplugin.util.PbdDigitalCreditLinkUtils;

/** The credit helpers that no plug-in of these lists calls: the operator combo, the field tree, org expansion and the row check. */
class CreditHelpersTest {

    /**
     * The store is reset first, so entities from an earlier case cannot show up in this one.
     */
    private static void load(String store) {
        Store.reset();
        Store.load(JSON.parseObject(store));
    }

    private static DynamicObject entity(String entity, String json) {
        return Store.fromJson(EntityMetadataCache.getDataEntityType(entity), JSON.parseObject(json));
    }

    @Test
    void operatorComboListsScenesOrTheBillsOperations() {
        load("{\"pbd_service_op_scene\": [{\"id\": 1, \"number\": \"S1\", \"name\": \"Pay\"}, {\"id\": 2, \"number\": \"S2\"}]}");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pbd_service_rule");
        FormView view = new FormView(parameter);
        // Three calls run on one view: triggertype B with scene S2, triggertype A on
        // pbd_supplier_monitor with audit, and triggertype B with no bill entity and S1.
        PbdCreditPluginUtils.setBillOpratorItems(view, view.getModel(), entity("rule", "{\"triggertype\": \"B\", \"billentity\": {\"number\": \"x\"}}"), "S2");
        PbdCreditPluginUtils.setBillOpratorItems(view, view.getModel(),
                entity("rule", "{\"triggertype\": \"A\", \"billentity\": {\"number\": \"pbd_supplier_monitor\"}}"), "audit");
        PbdCreditPluginUtils.setBillOpratorItems(view, view.getModel(), entity("rule", "{\"triggertype\": \"B\"}"), "S1");
        List<Map<String, Object>> records = view.getRecords();
        // The three calls leave two records: the scene list, then the bill's operations.
        assertEquals(2, records.size());
        // A scene caption is name(number), or the number alone when the scene has no name.
        assertEquals("[{\"caption\":\"Pay(S1)\",\"value\":\"S1\"},{\"caption\":\"S2\",\"value\":\"S2\"}]", JSON.toJSONString(records.get(0).get("items")));
        assertEquals("{\"caption\":\"提交(submit)\",\"value\":\"submit\"}", JSON.toJSONString(((List<?>) records.get(1).get("items")).get(0)));
        // The operator keeps audit from the second call, although the third call passed S1.
        assertEquals("audit", view.getModel().getValue("operator"));
    }

    @Test
    void fieldTreeNestsFieldsUnderTheirParents() {
        List<FieldProp> byKey = List.of(new FieldProp(1, "", "org", "bill", "Org"), new FieldProp(2, 1, "org.name", "org", "Name"),
                new FieldProp(3, 9, "lost", "nothere", "Lost"), new FieldProp(4, "", "memo", "bill", "Memo"));
        // Fields are nested by key here. Of the four fields, only org ends up under the root bill:
        // memo is the field named in the third argument, and lost points at parent 9, which no
        // field has. Node text is name(key).
        JSONObject tree = JSON.parseObject(PbdCreditPluginUtils.bulidNodesJson(byKey, "Bill", List.of("memo"), "key"));
        assertEquals("bill", tree.getString("id"));
        assertEquals(1, tree.getJSONArray("children").size());
        JSONObject org = tree.getJSONArray("children").getJSONObject(0);
        assertEquals(List.of("Org(org)", "Name(org.name)"), List.of(org.getString("text"), org.getJSONArray("children").getJSONObject(0).getString("text")));
        List<FieldProp> byId = List.of(new FieldProp("5", "0", "a", null, "A"), new FieldProp("6", "5", "b", null, "B"));
        // Fields are nested by id here, so b sits under a through its parent id 5.
        JSONObject idTree = JSON.parseObject(PbdCreditPluginUtils.bulidNodesJson(byId, "Bill", null, "id"));
        assertEquals("b", idTree.getJSONArray("children").getJSONObject(0).getJSONArray("children").getJSONObject(0).getString("id"));
        // a grandchild listed before its parent adds the parent once
        List<FieldProp> deep = List.of(new FieldProp("5", "0", "a", null, "A"), new FieldProp("7", "6", "c", null, "C"), new FieldProp("6", "5", "b", null, "B"));
        JSONObject a = JSON.parseObject(PbdCreditPluginUtils.bulidNodesJson(deep, "Bill", null, "id")).getJSONArray("children").getJSONObject(0);
        assertEquals(1, a.getJSONArray("children").size());
        assertEquals("c", a.getJSONArray("children").getJSONObject(0).getJSONArray("children").getJSONObject(0).getString("id"));
    }

    @Test
    void orgsExpandToEnabledSubordinatesAndRowsMustNotClash() {
        load("{\"bos_org\": [{\"id\": 1}, {\"id\": 2, \"parent\": 1}, {\"id\": 3, \"parent\": 2}, {\"id\": 5, \"parent\": 1, \"enable\": \"0\"}, {\"id\": 4}]}");
        // Org 5 is disabled. With false, org 1 expands to 1, 2 and 3, and org 4 (flagged false)
        // stays alone; with true, the disabled org 5 is included too.
        assertEquals(Set.of(1L, 2L, 3L, 4L), PbdCreditUtils.getAllSubordinateOrgs(Map.of(1L, true, 4L, false), false));
        assertEquals(Set.of(1L, 2L, 3L, 5L), PbdCreditUtils.getAllSubordinateOrgs(Map.of(1L, true), true));
        DynamicObject link = entity("pbd_credit_link", """
                {"id": 11, "platform": {"id": 9}, "orgentity": [{"id": 1, "companyorg": {"id": 1}, "includesuborg": true},
                 {"id": 2, "companyorg": {"id": 3}}, {"id": 3, "companyorg": {"id": 4}}]}""");
        // At index 1, org 3 lies under org 1, which row 0 covers with includesuborg, so that row
        // is refused; row 2's org 4 is outside org 1's tree and passes.
        assertFalse(PbdDigitalCreditLinkUtils.validOrg(link, link.getDynamicObjectCollection("orgentity"), 1));
        assertTrue(PbdDigitalCreditLinkUtils.validOrg(link, link.getDynamicObjectCollection("orgentity"), 2));
    }
}
