// Stand-in store: one in-memory H2 database that holds every table made from the metadata files.
package kd.bos.standin;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Keeps every entity of the metadata in one in-memory H2 database opened in SQL Server mode, with
 * its tables and columns made from each type on the first call to connection(). An object is saved
 * by deleting its stored rows and then inserting its header, side tables, multi-value base data
 * rows and entries. Its ids come from one shared sequence. Loading rebuilds the object from the
 * same tables, with entry rows sorted by their sequence column. Statements pass through
 * translate() and run under the class lock.
 */
public final class Store {
	private static Connection connection;

	private Store() {
	}

	/** The shared connection; the tables of every metadata file are made on first use. */
	public static synchronized Connection connection() {
		if (connection == null) {
			try {
				connection = DriverManager.getConnection("jdbc:h2:mem:standin;MODE=MSSQLServer;DB_CLOSE_DELAY=-1", "sa", "");
				try (Statement st = connection.createStatement()) {
					// Ids beyond the int range, as the platform's are, so they stay longs through JSON.
					st.execute("create sequence if not exists standin_ids start with 1000000000000");
				}
				for (String name : Meta.allNames()) {
					createTables(Meta.get(name));
				}
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
		}
		return connection;
	}

	/** Empties every table, for tests and the example. */
	public static synchronized void reset() {
		try (Statement st = connection().createStatement()) {
			List<String> tables = new ArrayList<>();
			try (ResultSet rs = st.executeQuery("select table_name from information_schema.tables where table_schema='PUBLIC'")) {
				while (rs.next()) {
					tables.add(rs.getString(1));
				}
			}
			for (String table : tables) {
				st.execute("delete from \"" + table + "\"");
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Every table of a type holds its key and, for entries, the parent's key. */
	private static void createTables(EntityType type) throws SQLException {
		Map<String, Map<String, String>> tables = new LinkedHashMap<>();
		String key = type.getPkColumn();
		column(tables, type.getAlias(), key, "bigint");
		if (type.getParentColumn() != null) {
			column(tables, type.getAlias(), type.getParentColumn(), "bigint");
		}
		for (IDataEntityProperty p : type.getProperties()) {
			DynamicProperty prop = (DynamicProperty) p;
			if (prop instanceof EntryProp) {
				createTables(((EntryProp) prop).getDynamicCollectionItemPropertyType());
			} else if (prop instanceof MulBasedataProp) {
				column(tables, prop.getTableName(), "fpkid", "bigint");
				column(tables, prop.getTableName(), key, "bigint");
				column(tables, prop.getTableName(), "fbasedataid", "bigint");
			} else {
				String table = prop.getTableName() == null ? type.getAlias() : prop.getTableName();
				column(tables, table, key, "bigint");
				if (type.getParentColumn() != null) {
					column(tables, table, type.getParentColumn(), "bigint");
				}
				column(tables, table, prop.getAlias(), sqlType(prop));
			}
		}
		try (Statement st = connection.createStatement()) {
			for (Map.Entry<String, Map<String, String>> table : tables.entrySet()) {
				st.execute("create table if not exists " + table.getKey() + " (" + key + " bigint)");
				for (Map.Entry<String, String> col : table.getValue().entrySet()) {
					st.execute("alter table " + table.getKey() + " add column if not exists " + col.getKey() + " " + col.getValue());
				}
			}
		}
	}

	private static void column(Map<String, Map<String, String>> tables, String table, String column, String type) {
		tables.computeIfAbsent(table, t -> new LinkedHashMap<>()).put(column, type);
	}

	private static String sqlType(DynamicProperty prop) {
		switch (prop.getKind()) {
		case "int":
			return "int default 0";
		case "long":
		case "basedata":
			return "bigint default 0";
		case "decimal":
			return "decimal(23,10) default 0";
		case "boolean":
			return "char(1) default '0'";
		case "date":
			return "timestamp";
		default:
			return "varchar(2000) default ' '";
		}
	}

	// ---------------------------------------------------------------- SQL

	/**
	 * The platform's dialect to H2's: a two-argument datediff(a, b) counts the seconds from a to b.
	 */
	public static String translate(String sql) {
		StringBuilder out = new StringBuilder();
		String lower = sql.toLowerCase();
		int from = 0;
		int at;
		while ((at = lower.indexOf("datediff(", from)) >= 0) {
			int open = at + "datediff(".length();
			int depth = 0;
			int commas = 0;
			for (int i = open; i < sql.length(); i++) {
				char c = sql.charAt(i);
				if (c == '(') {
					depth++;
				} else if (c == ')') {
					if (depth-- == 0) {
						break;
					}
				} else if (c == ',' && depth == 0) {
					commas++;
				}
			}
			out.append(sql, from, open);
			if (commas == 1) {
				// H2's DATEDIFF takes the unit as its first argument, so only the two-argument
				// form gets "second, " put in front. A call that already has three arguments is
				// copied unchanged.
				out.append("second, ");
			}
			from = open;
		}
		return out.append(sql.substring(from)).toString();
	}

	public static PreparedStatement prepare(String sql, Object... params) throws SQLException {
		PreparedStatement ps = connection().prepareStatement(translate(sql));
		for (int i = 0; params != null && i < params.length; i++) {
			ps.setObject(i + 1, toDb(params[i]));
		}
		return ps;
	}

	public static Object toDb(Object value) {
		if (value instanceof Date && !(value instanceof Timestamp)) {
			return new Timestamp(((Date) value).getTime());
		}
		if (value instanceof Boolean) {
			return (Boolean) value ? "1" : "0";
		}
		if (value instanceof ILocaleString) {
			return ((ILocaleString) value).getLocaleValue();
		}
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getPkValue();
		}
		if (value instanceof Enum) {
			return value.toString();
		}
		return value;
	}

	public static int execute(String sql, Object... params) {
		synchronized (Store.class) {
			try (PreparedStatement ps = prepare(sql, params)) {
				return ps.executeUpdate();
			} catch (SQLException e) {
				throw new IllegalStateException(e.getMessage() + " in " + sql, e);
			}
		}
	}

	/** Rows as column label (lower case) to value, in the select's order. */
	public static List<Map<String, Object>> query(String sql, Object... params) {
		synchronized (Store.class) {
			try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
				List<Map<String, Object>> rows = new ArrayList<>();
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next()) {
					Map<String, Object> row = new LinkedHashMap<>();
					for (int i = 1; i <= md.getColumnCount(); i++) {
						row.put(md.getColumnLabel(i).toLowerCase(), fromDb(rs.getObject(i)));
					}
					rows.add(row);
				}
				return rows;
			} catch (SQLException e) {
				throw new IllegalStateException(e.getMessage() + " in " + sql, e);
			}
		}
	}

	public static Object fromDb(Object value) {
		if (value instanceof Timestamp) {
			return new Date(((Timestamp) value).getTime());
		}
		if (value instanceof java.sql.Date) {
			return new Date(((java.sql.Date) value).getTime());
		}
		if (value instanceof Short || value instanceof Byte) {
			return ((Number) value).intValue();
		}
		return value;
	}

	public static synchronized long nextId() {
		Object id = query("select next value for standin_ids").get(0).values().iterator().next();
		return ((Number) id).longValue();
	}

	// ---------------------------------------------------------------- objects

	public static DynamicObject loadReference(String entityName, Object id) {
		return load(Meta.get(entityName), id);
	}

	/** A whole object (header, side tables, entries) by primary key, or null. */
	public static DynamicObject load(MainEntityType type, Object id) {
		List<DynamicObject> rows = loadRows(type, type.getPkColumn(), id, null);
		return rows.isEmpty() ? null : rows.get(0);
	}

	private static List<DynamicObject> loadRows(EntityType type, String keyColumn, Object key, Object parent) {
		String order = type.getParentColumn() == null ? "" : " order by fseq";
		List<Map<String, Object>> mains = query("select * from " + type.getAlias() + " where " + keyColumn + " = ?" + order, key);
		List<DynamicObject> result = new ArrayList<>();
		for (Map<String, Object> main : mains) {
			Object pk = main.get(type.getPkColumn());
			Map<String, Map<String, Object>> sides = new HashMap<>();
			DynamicObject obj = new DynamicObject(type);
			obj.setParent(parent);
			for (IDataEntityProperty p : type.getProperties()) {
				DynamicProperty prop = (DynamicProperty) p;
				if (prop instanceof EntryProp) {
					DynamicObjectCollection rows = obj.getDynamicObjectCollection(prop.getName());
					EntryType entryType = ((EntryProp) prop).getDynamicCollectionItemPropertyType();
					rows.addAll(loadRows(entryType, entryType.getParentColumn(), pk, obj));
				} else if (prop instanceof MulBasedataProp) {
					DynamicObjectCollection rows = obj.getDynamicObjectCollection(prop.getName());
					String ref = ((MulBasedataProp) prop).getBaseEntityId();
					for (Map<String, Object> m : query("select fbasedataid from " + prop.getTableName() + " where "
							+ type.getPkColumn() + " = ? order by fpkid", pk)) {
						DynamicObject item = new DynamicObject(Meta.multiType(type, prop.getName(), ref));
						item.set("fbasedataid", loadReference(ref, m.get("fbasedataid")));
						item.set("fbasedataid_id", m.get("fbasedataid"));
						rows.add(item);
					}
				} else {
					Map<String, Object> row = main;
					if (prop.getTableName() != null) {
						row = sides.computeIfAbsent(prop.getTableName(), t -> {
							List<Map<String, Object>> found = query("select * from " + t + " where " + type.getPkColumn() + " = ?", pk);
							return found.isEmpty() ? new HashMap<>() : found.get(0);
						});
					}
					Object value = row.get(prop.getAlias().toLowerCase());
					obj.set(prop.getName(), fromColumn(prop, value));
				}
			}
			result.add(obj);
		}
		return result;
	}

	private static Object fromColumn(DynamicProperty prop, Object value) {
		switch (prop.getKind()) {
		case "boolean":
			return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString()));
		case "decimal":
			return value == null ? BigDecimal.ZERO : value;
		case "int":
			return value == null ? 0 : ((Number) value).intValue();
		case "long":
			return value == null ? 0L : ((Number) value).longValue();
		case "basedata":
			return value == null || ((Number) value).longValue() == 0 ? null : ((Number) value).longValue();
		case "mulang":
			return new LocaleString(value == null ? null : value.toString().trim());
		case "text":
		case "combo":
		case "billstatus":
			return value == null ? "" : value.toString().trim();
		default:
			return value;
		}
	}

	/** Writes the object: new ids where missing, then its rows replace the stored ones. */
	public static synchronized void save(DynamicObject obj) {
		delete((MainEntityType) obj.getDataEntityType(), assignIds(obj));
		insert(obj, null);
	}

	private static Object assignIds(DynamicObject obj) {
		Object pk = obj.getPkValue();
		if (pk == null || ((Number) pk).longValue() == 0) {
			pk = nextId();
			obj.set("id", pk);
		}
		for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
			if (p instanceof EntryProp) {
				int seq = 1;
				for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
					assignIds(row);
					row.set("seq", seq++);
				}
			}
		}
		return pk;
	}

	private static void insert(DynamicObject obj, Object parentPk) {
		EntityType type = (EntityType) obj.getDataEntityType();
		Map<String, Map<String, Object>> tables = new LinkedHashMap<>();
		Object pk = obj.getPkValue();
		tables.computeIfAbsent(type.getAlias(), t -> new LinkedHashMap<>()).put(type.getPkColumn(), pk);
		for (IDataEntityProperty p : type.getProperties()) {
			DynamicProperty prop = (DynamicProperty) p;
			if (prop instanceof EntryProp) {
				for (DynamicObject row : obj.getDynamicObjectCollection(prop.getName())) {
					insert(row, pk);
				}
			} else if (prop instanceof MulBasedataProp) {
				for (DynamicObject item : obj.getDynamicObjectCollection(prop.getName())) {
					execute("insert into " + prop.getTableName() + " (fpkid, " + type.getPkColumn() + ", fbasedataid) values (?,?,?)",
							nextId(), pk, toDb(item.get("fbasedataid")));
				}
			} else if (!"id".equals(prop.getName())) {
				String table = prop.getTableName() == null ? type.getAlias() : prop.getTableName();
				Map<String, Object> row = tables.computeIfAbsent(table, t -> new LinkedHashMap<>());
				row.put(type.getPkColumn(), pk);
				if (type.getParentColumn() != null) {
					row.put(type.getParentColumn(), parentPk);
				}
				Object value = "basedata".equals(prop.getKind()) ? obj.get(prop.getName() + "_id") : obj.get(prop.getName());
				row.put(prop.getAlias(), toDb(value));
			}
		}
		for (Map.Entry<String, Map<String, Object>> table : tables.entrySet()) {
			Map<String, Object> row = table.getValue();
			String marks = String.join(",", java.util.Collections.nCopies(row.size(), "?"));
			execute("insert into " + table.getKey() + " (" + String.join(",", row.keySet()) + ") values (" + marks + ")",
					row.values().toArray());
		}
	}

	/** Removes the object's rows from every table of its type. */
	public static synchronized void delete(MainEntityType type, Object pk) {
		deleteRows(type, type.getPkColumn(), java.util.Collections.singletonList(pk));
	}

	private static void deleteRows(EntityType type, String keyColumn, Collection<?> keys) {
		if (keys.isEmpty()) {
			return;
		}
		String in = String.join(",", java.util.Collections.nCopies(keys.size(), "?"));
		List<Object> pks = new ArrayList<>();
		for (Map<String, Object> row : query("select " + type.getPkColumn() + " from " + type.getAlias() + " where "
				+ keyColumn + " in (" + in + ")", keys.toArray())) {
			pks.add(row.values().iterator().next());
		}
		if (pks.isEmpty()) {
			return;
		}
		String pkIn = String.join(",", java.util.Collections.nCopies(pks.size(), "?"));
		Set<String> tables = new LinkedHashSet<>();
		tables.add(type.getAlias());
		for (IDataEntityProperty p : type.getProperties()) {
			DynamicProperty prop = (DynamicProperty) p;
			if (prop instanceof EntryProp) {
				EntryType entryType = ((EntryProp) prop).getDynamicCollectionItemPropertyType();
				deleteRows(entryType, entryType.getParentColumn(), pks);
			} else if (prop.getTableName() != null) {
				tables.add(prop.getTableName());
			}
		}
		for (String table : tables) {
			execute("delete from " + table + " where " + type.getPkColumn() + " in (" + pkIn + ")", pks.toArray());
		}
	}

	/** Ids of every stored object of the entity. */
	public static List<Object> ids(MainEntityType type) {
		List<Object> ids = new ArrayList<>();
		for (Map<String, Object> row : query("select " + type.getPkColumn() + " from " + type.getAlias() + " order by "
				+ type.getPkColumn())) {
			ids.add(row.values().iterator().next());
		}
		return ids;
	}
}
