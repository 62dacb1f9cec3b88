/*
 * Tracks one inventory dimension's safety stock against the total supply counted in that
 * dimension.
 */
package kd.scmc.im.business.balanceinv.pojo;

import java.math.BigDecimal;

/**
 * 一个库存维度的安全库存与该维度的供应总量；总量超出安全库存的部分可用
 */
public class SupplySafeQtyInfo {

    /**
     * Both values start at zero, so when no safety stock is set the whole total is usable.
     */
    private BigDecimal safeQty = BigDecimal.ZERO;

    private BigDecimal totalQty = BigDecimal.ZERO;

    public void setSafeQty(BigDecimal safeQty) {
        this.safeQty = safeQty;
    }

    public BigDecimal getTotalQty() {
        return totalQty;
    }

    public void setTotalQty(BigDecimal totalQty) {
        this.totalQty = totalQty;
    }

    public BigDecimal getUsableQty() {
        // The result is negative when total supply is below safety stock; for example, total 30
        // with safety 50 gives -20.
        return totalQty.subtract(safeQty);
    }
}
