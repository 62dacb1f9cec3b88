// Stand-in for the platform's BOTP row id: the main table id and bill id of a linked bill.
package kd.bos.entity.botp.runtime;

public class BFRowId {
	private final Long mainTableId;
	private final Long billId;

	public BFRowId(Long mainTableId, Long billId) {
		this.mainTableId = mainTableId;
		this.billId = billId;
	}

	public Long getMainTableId() {
		return mainTableId;
	}

	public Long getBillId() {
		return billId;
	}
}
