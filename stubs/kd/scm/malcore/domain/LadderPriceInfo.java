/* Replacement for the maker's mall ladder price: a quantity range, its price and currency. */
package kd.scm.malcore.domain;

import java.math.BigDecimal;

/**
 * Holds a quantity range, its price and currency id, fixed at construction.
 */
public class LadderPriceInfo {

    private final BigDecimal qtyfrom;
    private final BigDecimal qtyto;
    private final BigDecimal ladprice;
    private final Long currId;

    public LadderPriceInfo(BigDecimal qtyfrom, BigDecimal qtyto, BigDecimal ladprice, Long currId) {
        this.qtyfrom = qtyfrom;
        this.qtyto = qtyto;
        this.ladprice = ladprice;
        this.currId = currId;
    }

    public BigDecimal getQtyfrom() {
        return qtyfrom;
    }

    public BigDecimal getQtyto() {
        return qtyto;
    }

    public BigDecimal getLadprice() {
        return ladprice;
    }

    public Long getCurrId() {
        return currId;
    }
}
