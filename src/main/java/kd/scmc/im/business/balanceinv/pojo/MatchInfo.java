/*
 * Immutable record of one demand-supply match. It holds the matched quantity in main, base and
 * second units, plus the demand's original base quantity and its base quantity before this match.
 */
package kd.scmc.im.business.balanceinv.pojo;

import java.math.BigDecimal;

/**
 * 一次匹配的数量：匹配数量（主、基本、辅）、需求原始基本数量、匹配前的需求基本数量
 */
public class MatchInfo {

    private final BigDecimal matchQty;

    private final BigDecimal matchBaseQty;

    private final BigDecimal matchQty2nd;

    private final BigDecimal originDemandBaseQty;

    private final BigDecimal demandBaseQty;

    public MatchInfo(BigDecimal matchQty, BigDecimal matchBaseQty, BigDecimal matchQty2nd,
            BigDecimal originDemandBaseQty, BigDecimal demandBaseQty) {
        this.matchQty = matchQty;
        this.matchBaseQty = matchBaseQty;
        this.matchQty2nd = matchQty2nd;
        this.originDemandBaseQty = originDemandBaseQty;
        this.demandBaseQty = demandBaseQty;
    }

    public BigDecimal getMatchQty() {
        return matchQty;
    }

    public BigDecimal getMatchBaseQty() {
        return matchBaseQty;
    }

    public BigDecimal getMatchQty2nd() {
        return matchQty2nd;
    }

    public BigDecimal getOriginDemandBaseQty() {
        return originDemandBaseQty;
    }

    public BigDecimal getDemandBaseQty() {
        return demandBaseQty;
    }
}
