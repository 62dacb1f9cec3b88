/*
 * Models the payables verification result of one business bill entry: which bill entity, bill and
 * entry were verified, the organisation, the verification relation and type, the unit, and the
 * verified amount and quantities. It also holds the auxiliary payable entries matched to it,
 * price-quantity totals for those entries, and links to a main bill entry and a contract bill
 * entry. All numeric totals start at BigDecimal.ZERO and the auxiliary list starts empty, so
 * callers add to them directly.
 */
package kd.scmc.im.consts;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 应付核销业务单据分录模型：一行核销结果，及其反写入库/收货、订单和合同的数量
 */
public class APVerifyEntryModel {

	private String entity;
	private Long entityId;
	private Long entryPk;
	private Long orgid;
	private String verifyRelation;
	private String verifyType;
	private Long measureunit;
	private BigDecimal verifyAmt = BigDecimal.ZERO;
	private BigDecimal verifyQty = BigDecimal.ZERO;
	private BigDecimal verifyBaseQty = BigDecimal.ZERO;
	/**
	 * botp and iswrittenoffverify are Boolean wrappers with no initial value, so they are null
	 * until set, and unboxing them before that throws a NullPointerException.
	 */
	private Boolean botp;
	private Boolean iswrittenoffverify;
	/**
	 * The list is created once and has only a getter, so auxiliary entries are added to the
	 * returned list in place rather than swapped for a new list.
	 */
	private List<APVerifyAsstEntryModel> asstEntrys = new ArrayList<>();
	/**
	 * The asstAllPrice and joinPrice pairs each keep one quantity in the entry unit and one in the
	 * base unit, in the same pattern as verifyQty and verifyBaseQty.
	 */
	private BigDecimal asstAllPriceQty = BigDecimal.ZERO;
	private BigDecimal asstAllPriceBaseQty = BigDecimal.ZERO;
	private BigDecimal joinPriceQty = BigDecimal.ZERO;
	private BigDecimal joinPriceBaseQty = BigDecimal.ZERO;
	/**
	 * The main-bill and contract-bill references have no default, so a row with no main or
	 * contract bill leaves them null.
	 */
	private Long mainbillid;
	private Long mainBillEntryid;
	private String conbillentity;
	private Long conbillid;
	private Long conbillentryid;

	public String getEntity() {
		return entity;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	public Long getEntityId() {
		return entityId;
	}

	public void setEntityId(Long entityId) {
		this.entityId = entityId;
	}

	public Long getEntryPk() {
		return entryPk;
	}

	public void setEntryPk(Long entryPk) {
		this.entryPk = entryPk;
	}

	public Long getOrgid() {
		return orgid;
	}

	public void setOrgid(Long orgid) {
		this.orgid = orgid;
	}

	public String getVerifyRelation() {
		return verifyRelation;
	}

	public void setVerifyRelation(String verifyRelation) {
		this.verifyRelation = verifyRelation;
	}

	public void setVerifyType(String verifyType) {
		this.verifyType = verifyType;
	}

	public Long getMeasureunit() {
		return measureunit;
	}

	public void setMeasureunit(Long measureunit) {
		this.measureunit = measureunit;
	}

	public BigDecimal getVerifyAmt() {
		return verifyAmt;
	}

	public void setVerifyAmt(BigDecimal verifyAmt) {
		this.verifyAmt = verifyAmt;
	}

	public BigDecimal getVerifyQty() {
		return verifyQty;
	}

	public void setVerifyQty(BigDecimal verifyQty) {
		this.verifyQty = verifyQty;
	}

	public BigDecimal getVerifyBaseQty() {
		return verifyBaseQty;
	}

	public void setVerifyBaseQty(BigDecimal verifyBaseQty) {
		this.verifyBaseQty = verifyBaseQty;
	}

	public void setBotp(Boolean botp) {
		this.botp = botp;
	}

	public void setIswrittenoffverify(Boolean iswrittenoffverify) {
		this.iswrittenoffverify = iswrittenoffverify;
	}

	public List<APVerifyAsstEntryModel> getAsstEntrys() {
		return asstEntrys;
	}

	public BigDecimal getAsstAllPriceQty() {
		return asstAllPriceQty;
	}

	public void setAsstAllPriceQty(BigDecimal asstAllPriceQty) {
		this.asstAllPriceQty = asstAllPriceQty;
	}

	public BigDecimal getAsstAllPriceBaseQty() {
		return asstAllPriceBaseQty;
	}

	public void setAsstAllPriceBaseQty(BigDecimal asstAllPriceBaseQty) {
		this.asstAllPriceBaseQty = asstAllPriceBaseQty;
	}

	public BigDecimal getJoinPriceQty() {
		return joinPriceQty;
	}

	public void setJoinPriceQty(BigDecimal joinPriceQty) {
		this.joinPriceQty = joinPriceQty;
	}

	public BigDecimal getJoinPriceBaseQty() {
		return joinPriceBaseQty;
	}

	public void setJoinPriceBaseQty(BigDecimal joinPriceBaseQty) {
		this.joinPriceBaseQty = joinPriceBaseQty;
	}

	public Long getMainbillid() {
		return mainbillid;
	}

	public void setMainbillid(Long mainbillid) {
		this.mainbillid = mainbillid;
	}

	public Long getMainBillEntryid() {
		return mainBillEntryid;
	}

	public void setMainBillEntryid(Long mainBillEntryid) {
		this.mainBillEntryid = mainBillEntryid;
	}

	public void setConbillentity(String conbillentity) {
		this.conbillentity = conbillentity;
	}

	public Long getConbillid() {
		return conbillid;
	}

	public void setConbillid(Long conbillid) {
		this.conbillid = conbillid;
	}

	public Long getConbillentryid() {
		return conbillentryid;
	}

	public void setConbillentryid(Long conbillentryid) {
		this.conbillentryid = conbillentryid;
	}

	@Override
	public String toString() {
		// Nested auxiliary entries print through their own toString inside the text of the list.
		return "APVerifyEntryModel [entity=" + entity + ", entityId=" + entityId + ", entryPk=" + entryPk + ", orgid="
				+ orgid + ", verifyRelation=" + verifyRelation + ", verifyType=" + verifyType + ", measureunit="
				+ measureunit + ", verifyAmt=" + verifyAmt + ", verifyQty=" + verifyQty + ", verifyBaseQty="
				+ verifyBaseQty + ", botp=" + botp + ", iswrittenoffverify=" + iswrittenoffverify + ", asstEntrys="
				+ asstEntrys + ", joinPriceQty=" + joinPriceQty + ", joinPriceBaseQty=" + joinPriceBaseQty
				+ ", mainbillid=" + mainbillid + ", mainBillEntryid=" + mainBillEntryid + ", conbillentity="
				+ conbillentity + ", conbillid=" + conbillid + ", conbillentryid=" + conbillentryid + "]";
	}
}
