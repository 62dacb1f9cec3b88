// Stand-in for the platform's BOTP table definition: the id given to an entity's table (a botp_tabledefine row).
package kd.bos.entity.botp.runtime;

public class TableDefine {
	private final Long tableId;

	private String entityNumber;
	private String entityKey;

	public TableDefine(Long tableId) {
		this.tableId = tableId;
	}

	public TableDefine(Long tableId, String entityNumber, String entityKey) {
		this(tableId);
		this.entityNumber = entityNumber;
		this.entityKey = entityKey;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public String getEntityKey() {
		return entityKey;
	}

	public Long getTableId() {
		return tableId;
	}
}
