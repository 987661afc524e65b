/*
 * Checks how Store evaluates QFilter conditions against a small fixture loaded once for the class.
 * It covers number and text comparison, in and not in with mixed element types, references and
 * entry rows, the id stored for an empty reference, and how and combines with or.
 */
package kd.bos.host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** The store's evaluation of filters, which every list and query of the plug-ins rests on (pur_order's supplier is a reference, see its test metadata). */
class StoreFilterTest {

    /**
     * Runs once for the class, so no test here may change the fixture.
     */
    @BeforeAll
    static void fill() {
        Store.reset();
        Store.load(JSON.parseObject("""
                {"pbd_supplier": [{"id": 1, "number": "S01"}, {"id": 2, "number": "S02"}],
                 "pur_order": [{"id": 10, "billno": "PO-10", "qty": 5, "supplier": 1, "entry": [{"material": "M1"}]},
                               {"id": 11, "billno": "PO-11", "qty": 12, "supplier": 2, "entry": [{"material": "M2"}, {"material": "M3"}]},
                               {"id": 12, "billno": "XO-12", "qty": 7}],
                 "pm_order": [{"id": 20}, {"id": 21, "supplier": 9}, {"id": 22, "supplier": 1}]}"""));
    }

    /**
     * Assertions compare ordered lists, so they rely on the query returning rows in load order.
     */
    private static List<Object> ids(QFilter filter) {
        return Store.query("pur_order", filter).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void comparesNumbersByValueAndTextAsText() {
        // The text "6" is compared as a number: qty 12 and 7 exceed it, and 5 does not.
        assertEquals(List.of(11L, 12L), ids(new QFilter("qty", ">", "6")));
        assertEquals(List.of(10L, 12L), ids(new QFilter("qty", "<=", 7)));
        // Order 12 also matches, since "XO-12" differs from "PO-11".
        assertEquals(List.of(10L, 12L), ids(new QFilter("billno", "!=", "PO-11")));
        assertEquals(List.of(10L, 11L), ids(new QFilter("billno", "like", "PO-%")));
        // An Integer 11 and a String "12" both match the long ids.
        assertEquals(List.of(11L, 12L), ids(new QFilter("id", "in", List.of(11, "12"))));
        // A primitive long array works as the value list too.
        assertEquals(List.of(10L), ids(new QFilter("id", "not in", new long[]{11, 12})));
    }

    @Test
    void followsReferencesAndEntryRows() {
        // The reference id 2 leads to supplier S02, so only order 11 matches.
        assertEquals(List.of(11L), ids(new QFilter("supplier.number", "=", "S02")));
        assertEquals(List.of(12L), ids(new QFilter("supplier", "is null")));
        // An order matches when any of its entry rows matches; M3 is order 11's second row.
        assertEquals(List.of(11L), ids(new QFilter("entry.material", "=", "M3")));
    }

    @Test
    void aReferenceIdIsTheIdItStoresAndZeroWhenEmpty() {
        // Order 20 has no supplier, so its id reads 0. That is why "in (0, 9)" returns 20 and 21
        // but not 22, whose supplier is 1.
        assertEquals(0L, Store.get("pm_order", 20).get("supplier_id"));
        List<Object> ids = Store.query("pm_order", new QFilter("supplier.id", "in", List.of(0L, 9L))).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertEquals(List.of(20L, 21L), ids);
    }

    @Test
    void andBindsCloserThanOr() {
        // Read as (qty > 10 and billno like "XO%") or id = 10. The first part matches nothing: 11
        // has qty 12 but a "PO" number, and 12 is "XO" with qty 7. Only 10 remains.
        QFilter filter = new QFilter("qty", ">", 10).and(new QFilter("billno", "like", "XO%")).or(new QFilter("id", "=", 10));
        assertEquals(List.of(10L), ids(filter));
    }
}
