/*
 * Immutable holder of the safety stock quantity set for one inventory dimension value.
 */
package kd.scmc.im.business.balanceinv.pojo;

import java.math.BigDecimal;

/**
 * 库存水位：某一库存维度值的安全库存
 */
public class InvLevelInfo {

    private final BigDecimal safeQty;

    public InvLevelInfo(BigDecimal safeQty) {
        this.safeQty = safeQty;
    }

    public BigDecimal getSafeQty() {
        return safeQty;
    }
}
