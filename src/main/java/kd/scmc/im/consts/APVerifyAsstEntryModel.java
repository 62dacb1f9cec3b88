/*
 * Describes one auxiliary payables entry matched to a business bill entry during payables
 * verification: the entity and entry it points to, its unit, and the verified quantity in that
 * unit and in the base unit. Both quantities start at zero, so totals can be added to without null
 * checks.
 */
package kd.scmc.im.consts;

import java.math.BigDecimal;

/**
 * 应付核销辅助分录（应付单明细）模型
 */
public class APVerifyAsstEntryModel {

	private String asstEntity;
	private Long asstEntryPk;
	private Long asstmeasureunit;
	private BigDecimal asstVerifyQty = BigDecimal.ZERO;
	private BigDecimal asstVerifyBaseQty = BigDecimal.ZERO;
	/** 应付明细由业务单据下推生成 */
	private boolean botpGen;

	public void setAsstEntity(String asstEntity) {
		this.asstEntity = asstEntity;
	}

	public Long getAsstEntryPk() {
		return asstEntryPk;
	}

	public void setAsstEntryPk(Long asstEntryPk) {
		this.asstEntryPk = asstEntryPk;
	}

	public Long getAsstmeasureunit() {
		return asstmeasureunit;
	}

	public void setAsstmeasureunit(Long asstmeasureunit) {
		this.asstmeasureunit = asstmeasureunit;
	}

	public BigDecimal getAsstVerifyQty() {
		return asstVerifyQty;
	}

	public void setAsstVerifyQty(BigDecimal asstVerifyQty) {
		this.asstVerifyQty = asstVerifyQty;
	}

	public BigDecimal getAsstVerifyBaseQty() {
		return asstVerifyBaseQty;
	}

	public void setAsstVerifyBaseQty(BigDecimal asstVerifyBaseQty) {
		this.asstVerifyBaseQty = asstVerifyBaseQty;
	}

	public boolean isBotpGen() {
		return botpGen;
	}

	public void setBotpGen(boolean botpGen) {
		this.botpGen = botpGen;
	}

	@Override
	public String toString() {
		// Prints every field, so an entry can be dumped as one line, including when it sits inside
		// the auxiliary list of APVerifyEntryModel.
		return "APVerifyAsstEntryModel [asstEntity=" + asstEntity + ", asstEntryPk=" + asstEntryPk + ", asstmeasureunit="
				+ asstmeasureunit + ", asstVerifyQty=" + asstVerifyQty + ", asstVerifyBaseQty=" + asstVerifyBaseQty
				+ ", botpGen=" + botpGen + "]";
	}
}
