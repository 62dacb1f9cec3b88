// Stand-in for the platform's BOTP row id: the main table id and bill id of a linked bill, and its entry row.
package kd.bos.entity.botp.runtime;

public class BFRowId {
	private final Long mainTableId;
	private final Long billId;

	/** The entry row, for links kept per row (null for a bill). */
	private Long entryId;

	public BFRowId(Long mainTableId, Long billId) {
		this.mainTableId = mainTableId;
		this.billId = billId;
	}

	public BFRowId(Long mainTableId, Long billId, Long entryId) {
		this(mainTableId, billId);
		this.entryId = entryId;
	}

	public Long getEntryId() {
		return entryId;
	}

	public Long getMainTableId() {
		return mainTableId;
	}

	public Long getBillId() {
		return billId;
	}
}
