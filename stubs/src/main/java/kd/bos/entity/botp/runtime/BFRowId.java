// Stand-in for the platform's BOTP row id: the table id and bill id of a linked bill, and its entry row (the table id is the
// one stored with the link: the header's for bill links, the entry's for row links).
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

	public Long getTableId() {
		return mainTableId;
	}

	public Long getMainTableId() {
		return mainTableId;
	}

	public Long getBillId() {
		return billId;
	}
}
