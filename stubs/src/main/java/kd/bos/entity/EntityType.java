// Stand-in for the platform's entity type: a dynamic object type with its primary key column.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;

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

	/** The fields of this entity by name (not its entries, nor its primary key). */
	public Map<String, IDataEntityProperty> getFields() {
		Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
		for (IDataEntityProperty p : getProperties()) {
			if (p instanceof FieldProp && !"id".equals(p.getName())) {
				fields.put(p.getName(), p);
			}
		}
		return fields;
	}

	/** The entity this one is an entry of (null for a main entity). */
	private EntityType parent;

	public EntityType getParent() {
		return parent;
	}

	public void setParent(EntityType parent) {
		this.parent = parent;
	}

	/** A property of this entity by name, or null. */
	public IDataEntityProperty findProperty(String name) {
		return getProperty(name);
	}
}
