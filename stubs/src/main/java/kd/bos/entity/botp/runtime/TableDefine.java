// Stand-in for the platform's BOTP table definition: the id given to an entity's table (a botp_tabledefine row).
package kd.bos.entity.botp.runtime;

public class TableDefine {
	private final Long tableId;

	public TableDefine(Long tableId) {
		this.tableId = tableId;
	}

	public Long getTableId() {
		return tableId;
	}
}
