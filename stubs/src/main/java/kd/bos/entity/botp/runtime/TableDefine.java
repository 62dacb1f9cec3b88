// Stand-in for the platform's conversion table definition: a table id's entity and entry (botp_tabledefine rows).
package kd.bos.entity.botp.runtime;

public class TableDefine {
	private final Long tableId;
	private final String entityNumber;
	private final String entityKey;

	public TableDefine(Long tableId, String entityNumber, String entityKey) {
		this.tableId = tableId;
		this.entityNumber = entityNumber;
		this.entityKey = entityKey;
	}

	public Long getTableId() {
		return tableId;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public String getEntityKey() {
		return entityKey;
	}
}
