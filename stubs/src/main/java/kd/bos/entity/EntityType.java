// Stand-in for the platform's entity type: a dynamic object type with its primary key column.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
	/** The primary key column of the table: fid, fentryid or fdetailid. */
	private String pkColumn = "fid";
	/** The column that holds the parent's key, for entries. */
	private String parentColumn;

	public EntityType(String name) {
		super(name);
	}

	public String getPkColumn() {
		return pkColumn;
	}

	public void setPkColumn(String pkColumn) {
		this.pkColumn = pkColumn;
	}

	public String getParentColumn() {
		return parentColumn;
	}

	public void setParentColumn(String parentColumn) {
		this.parentColumn = parentColumn;
	}
}
