// Stand-in for the platform's DynamicObject: values by property name, typed by entity metadata or by query aliases.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.standin.Store;

public class DynamicObject {
	private final DynamicObjectType type;
	private final Map<String, Object> values = new HashMap<>();
	private Object parent;

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
		for (IDataEntityProperty p : type.getProperties()) {
			values.put(p.getName().toLowerCase(), defaultValue((DynamicProperty) p));
		}
	}

	private Object defaultValue(DynamicProperty p) {
		switch (p.getKind()) {
		case "entry":
		case "mulbasedata":
			DynamicObjectCollection rows = new DynamicObjectCollection(p instanceof EntryProp
					? ((EntryProp) p).getDynamicCollectionItemPropertyType() : null, this);
			return rows;
		case "decimal":
			return BigDecimal.ZERO;
		case "int":
			return 0;
		case "long":
			return 0L;
		case "boolean":
			return Boolean.FALSE;
		case "text":
		case "billstatus":
			return "";
		case "mulang":
			return new LocaleString();
		default:
			return null;
		}
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public Object getPkValue() {
		return values.get("id");
	}

	public Object getParent() {
		return parent;
	}

	public void setParent(Object parent) {
		this.parent = parent;
	}

	public boolean containsProperty(String name) {
		return type.getProperty(name) != null;
	}

	/**
	 * A property's value; "x_id" gives the id of base data x and "a.b.c" follows base data and entry
	 * rows (the first row of an entry).
	 */
	public Object get(String name) {
		String key = name.toLowerCase();
		DynamicProperty prop = type.getProperty(name);
		if (prop != null || values.containsKey(key)) {
			Object value = values.get(key);
			if (prop != null && "basedata".equals(prop.getKind()) && value != null && !(value instanceof DynamicObject)) {
				String entity = prop instanceof kd.bos.entity.property.ItemClassProp
						? getString(((kd.bos.entity.property.ItemClassProp) prop).getTypePropName())
						: ((kd.bos.entity.property.BasedataProp) prop).getBaseEntityId();
				if (entity == null || entity.trim().isEmpty()) {
					// no entity chosen yet: the id stays as it is
					return value;
				}
				value = Store.loadReference(entity.trim(), value);
				values.put(key, value);
			}
			return value;
		}
		if (key.endsWith("_id")) {
			DynamicProperty ref = type.getProperty(name.substring(0, name.length() - 3));
			if (ref != null && "basedata".equals(ref.getKind())) {
				Object value = values.get(ref.getName().toLowerCase());
				return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value == null ? 0L : value;
			}
			if (ref != null && "text".equals(ref.getKind())) {
				// a form reference held as the form's number, which is the form's key
				return values.get(ref.getName().toLowerCase());
			}
		}
		int dot = name.indexOf('.');
		if (dot > 0) {
			Object head = get(name.substring(0, dot));
			if (head instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = (DynamicObjectCollection) head;
				head = rows.isEmpty() ? null : rows.get(0);
			}
			if (head instanceof String && "id".equalsIgnoreCase(name.substring(dot + 1))) {
				return head;
			}
			return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
		}
		throw new IllegalArgumentException("property " + name + " not found in " + type.getName());
	}

	public Object get(IDataEntityProperty property) {
		return get(property.getName());
	}

	public void set(String name, Object value) {
		DynamicProperty prop = type.getProperty(name);
		if (prop == null && name.toLowerCase().endsWith("_id")) {
			DynamicProperty ref = type.getProperty(name.substring(0, name.length() - 3));
			if (ref != null && "basedata".equals(ref.getKind())) {
				values.put(ref.getName().toLowerCase(), value);
				return;
			}
		}
		if (prop == null && !values.containsKey(name.toLowerCase())) {
			throw new IllegalArgumentException("property " + name + " not found in " + type.getName());
		}
		if (prop != null && "mulang".equals(prop.getKind()) && !(value instanceof LocaleString)) {
			value = new LocaleString(value == null ? null : value.toString());
		}
		if (value instanceof DynamicObject && prop instanceof EntryProp) {
			throw new IllegalArgumentException("an entry takes a collection");
		}
		values.put(name.toLowerCase(), value);
	}

	public void set(IDataEntityProperty property, Object value) {
		set(property.getName(), value);
	}

	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : value.toString();
	}

	public long getLong(String name) {
		Object value = get(name);
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		if (value == null || "".equals(value)) {
			return 0L;
		}
		return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
	}

	public int getInt(String name) {
		Object value = get(name);
		if (value == null || "".equals(value)) {
			return 0;
		}
		return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
	}

	public BigDecimal getBigDecimal(String name) {
		Object value = get(name);
		if (value == null || value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		return new BigDecimal(value.toString());
	}

	public boolean getBoolean(String name) {
		Object value = get(name);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
	}

	public Date getDate(String name) {
		return (Date) get(name);
	}

	public DynamicObject getDynamicObject(String name) {
		Object value = get(name);
		return value instanceof DynamicObject ? (DynamicObject) value : null;
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) get(name);
	}

	public ILocaleString getLocaleString(String name) {
		Object value = get(name);
		return value instanceof ILocaleString ? (ILocaleString) value : new LocaleString(value == null ? null : value.toString());
	}

	@Override
	public String toString() {
		return type.getName() + values;
	}
}
