/*
 * Mutable tally of a supply's quantity still free for matching, in base, main and second units,
 * each starting at zero. It also links to the safety stock tally of the supply's inventory
 * dimension.
 */
package kd.scmc.im.business.balanceinv.pojo;

import java.math.BigDecimal;

/**
 * 供应单未被占用的数量（基本、主、辅）及其安全库存信息
 */
public class SupplyQtyInfo {

    private BigDecimal baseQty = BigDecimal.ZERO;

    private BigDecimal qty = BigDecimal.ZERO;

    private BigDecimal qty2nd = BigDecimal.ZERO;

    /**
     * Null until setSafeQtyInfo is called.
     */
    private SupplySafeQtyInfo safeQtyInfo;

    public BigDecimal getBaseQty() {
        return baseQty;
    }

    public void setBaseQty(BigDecimal baseQty) {
        this.baseQty = baseQty;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getQty2nd() {
        return qty2nd;
    }

    public void setQty2nd(BigDecimal qty2nd) {
        this.qty2nd = qty2nd;
    }

    public SupplySafeQtyInfo getSafeQtyInfo() {
        return safeQtyInfo;
    }

    public void setSafeQtyInfo(SupplySafeQtyInfo safeQtyInfo) {
        this.safeQtyInfo = safeQtyInfo;
    }
}
