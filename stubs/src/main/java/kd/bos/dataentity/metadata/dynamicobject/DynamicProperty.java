// Stand-in for the platform's property: name, column (alias), storage table and value kind.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
	private String name;
	private String alias;
	/** The table that stores the column; null for the owner's main table. */
	private String tableName;
	/** text, int, long, decimal, boolean, date, combo, billstatus, basedata, mulbasedata, mulang, entry. */
	private String kind = "text";
	private IDataEntityType parent;

	public DynamicProperty() {
	}

	public DynamicProperty(String name, String kind) {
		this.name = name;
		this.kind = kind;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	/** The caption shown for the field: its name, as no captions are declared. */
	public kd.bos.dataentity.entity.LocaleString getDisplayName() {
		return new kd.bos.dataentity.entity.LocaleString(name);
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	public void setParent(IDataEntityType parent) {
		this.parent = parent;
	}

	/** The Java type of the values of the property's kind. */
	@Override
	public Class<?> getPropertyType() {
		switch (kind) {
		case "int":
			return Integer.class;
		case "long":
			return Long.class;
		case "decimal":
			return java.math.BigDecimal.class;
		case "boolean":
			return Boolean.class;
		case "date":
			return java.util.Date.class;
		case "basedata":
			return kd.bos.dataentity.entity.DynamicObject.class;
		case "entry":
		case "mulbasedata":
			return kd.bos.dataentity.entity.DynamicObjectCollection.class;
		default:
			return String.class;
		}
	}
}
