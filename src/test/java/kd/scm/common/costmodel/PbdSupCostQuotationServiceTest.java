/*
 * Tests PbdSupCostQuotationService on bills built in memory: formulas that use other rows, the
 * bill price, and the count of a sheet's custom columns.
 */
package kd.scm.common.costmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

/** What a cost quotation computes: formulas over other rows, the price, and the sheet's custom columns. */
class PbdSupCostQuotationServiceTest {

    /**
     * Each row is key, item type, value and expression. The expression goes into a JSON object
     * under "expression", with null meaning no formula. It is inserted without escaping, so it
     * must contain no double quotes.
     */
    private static DynamicObject bill(String[][] rows) {
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType("pbd_costquobill"));
        for (String[] row : rows) {
            DynamicObject entry = bill.getDynamicObjectCollection("treeentryentity").addNew();
            entry.set("key", row[0]);
            entry.set("itemtype", row[1]);
            entry.set("value", row[2]);
            entry.set("calformula_tag", row[3] == null ? null : "{\"expression\":\"" + row[3] + "\"}");
        }
        return bill;
    }

    private static String value(DynamicObject bill, int row) {
        return bill.getDynamicObjectCollection("treeentryentity").get(row).getString("value");
    }

    @Test
    void formulasUseOtherFormulasAndTheTotalIsThePrice() {
        // total (sub * 2) is listed before sub (a + b), so evaluation cannot simply follow row
        // order. sub = 1.5 + 2.5 = 4 and total = 4 * 2 = 8.
        DynamicObject bill = bill(new String[][]{{"total", "11", null, "sub * 2"}, {"sub", "9", null, "a + b"}, {"a", "2", "1.5", null},
                {"b", "3", "2.5", null}});
        PbdSupCostQuotationService.processData(new DynamicObject[]{bill});
        assertEquals("4", value(bill, 1));
        assertEquals("8", value(bill, 0));
        // compareTo ignores scale, so 8 and 8.00 both pass.
        assertEquals(0, new BigDecimal("8").compareTo(bill.getBigDecimal("price")));
    }

    @Test
    void withoutATotalThePriceIsTheSumOfTheAmountsAndABrokenFormulaIsEmpty() {
        // The expected price of 4 is a's amount alone. b's "x" is not a number, c's value is
        // cleared by the division by zero, and the item-type-1 row holding 7 is not added.
        DynamicObject bill = bill(new String[][]{{"a", "2", "4", null}, {"b", "3", "x", null}, {"c", "10", "9", "a / 0"}, {"name", "1", "7", null}});
        PbdSupCostQuotationService.processData(new DynamicObject[]{bill});
        assertNull(value(bill, 2));
        assertEquals(0, new BigDecimal("4").compareTo(bill.getBigDecimal("price")));
    }

    @Test
    void customColumnsAreTheHeadersColumnsLessTheLeaves() {
        String sheet = "{\"rows\":[[\"报价明细\",\"物料\",\"A\"],[null,null,null,\"B\"],[]]}";
        // The same arguments give 2 for a parsable sheet and 4 for text that is not a sheet.
        assertEquals(2, PbdSupCostQuotationService.getCusColsCount(sheet, 2, 2, PbdCostModelSpreadService.getcusCols()));
        assertEquals(4, PbdSupCostQuotationService.getCusColsCount("not a sheet", 2, 2, PbdCostModelSpreadService.getcusCols()));
    }
}
