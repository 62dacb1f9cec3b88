/*
 * Pairs a demand entry id and its unmatched quantity, both fixed at construction, with a result
 * detail object set later.
 */
package kd.scmc.im.business.balanceinv.pojo;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 需求分录未匹配的数量及其未匹配结果明细
 */
public class UnMatchInfo {

    private final Long entryId;

    private final BigDecimal unMatchQty;

    /**
     * Null until setMatchEntryInfo is called.
     */
    private DynamicObject matchEntryInfo;

    public UnMatchInfo(Long entryId, BigDecimal unMatchQty) {
        this.entryId = entryId;
        this.unMatchQty = unMatchQty;
    }

    public Long getEntryId() {
        return entryId;
    }

    public BigDecimal getUnMatchQty() {
        return unMatchQty;
    }

    public DynamicObject getMatchEntryInfo() {
        return matchEntryInfo;
    }

    public void setMatchEntryInfo(DynamicObject matchEntryInfo) {
        this.matchEntryInfo = matchEntryInfo;
    }
}
