// Stand-in for the platform's conversion row: a row and the row it was converted from.
package kd.bos.entity.botp.runtime;

public class BFRow {
	private final BFRowId id;
	private final BFRowId sid;

	public BFRow(BFRowId id, BFRowId sid) {
		this.id = id;
		this.sid = sid;
	}

	public BFRowId getId() {
		return id;
	}

	public BFRowId getSId() {
		return sid;
	}
}
