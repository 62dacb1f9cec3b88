// Stand-in DataSet: rows in memory; filters, selects, groups and joins run as SQL in the H2 store on temporary tables.
package kd.bos.standin;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class RowsDataSet implements DataSet {
	private static final AtomicInteger TABLES = new AtomicInteger();
	private final RowMeta rowMeta;
	private final List<Object[]> rows;
	private int cursor;

	public RowsDataSet(RowMeta rowMeta, List<Object[]> rows) {
		this.rowMeta = rowMeta;
		this.rows = rows;
	}

	/** Rows of a select result, typed by their first non-null values. */
	public static RowsDataSet of(List<String> names, List<Object[]> rows) {
		Field[] fields = new Field[names.size()];
		for (int i = 0; i < fields.length; i++) {
			Object sample = null;
			for (Object[] row : rows) {
				if (row[i] != null) {
					sample = row[i];
					break;
				}
			}
			fields[i] = new Field(names.get(i), DataType.of(sample));
		}
		return new RowsDataSet(new RowMeta(fields), rows);
	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}

	@Override
	public Iterator<Row> iterator() {
		return this;
	}

	@Override
	public boolean hasNext() {
		return cursor < rows.size();
	}

	@Override
	public Row next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return row(rows.get(cursor++));
	}

	private Row row(Object[] values) {
		return new Row() {
			@Override
			public Object get(int index) {
				return values[index];
			}

			@Override
			public Object get(String field) {
				return values[rowMeta.getFieldIndex(field)];
			}

			@Override
			public RowMeta getRowMeta() {
				return rowMeta;
			}
		};
	}

	@Override
	public void close() {
		cursor = rows.size();
	}

	@Override
	public DataSet copy() {
		return new RowsDataSet(rowMeta, remaining());
	}

	private List<Object[]> remaining() {
		return new ArrayList<>(rows.subList(cursor, rows.size()));
	}

	@Override
	public boolean isEmpty() {
		return !hasNext();
	}

	@Override
	public DataSet filter(String expression) {
		return sql("select * from %s where " + quote(expression, rowMeta, ""));
	}

	@Override
	public DataSet select(String fields) {
		return select(Query.splitTop(fields).toArray(new String[0]));
	}

	@Override
	public DataSet select(String... fields) {
		return sql("select " + items(fields, rowMeta, "") + " from %s");
	}

	@Override
	public DataSet addField(String expression, String alias) {
		return sql("select *, " + quote(expression, rowMeta, "") + " as \"" + alias.toLowerCase() + "\" from %s");
	}

	@Override
	public DataSet removeFields(String... fields) {
		List<String> keep = new ArrayList<>();
		List<String> drop = new ArrayList<>();
		for (String f : fields) {
			drop.add(f.toLowerCase());
		}
		for (String name : rowMeta.getFieldNames()) {
			if (!drop.contains(name.toLowerCase())) {
				keep.add(name);
			}
		}
		return select(keep.toArray(new String[0]));
	}

	@Override
	public DataSet updateFields(String[] fields, String[] expressions) {
		List<String> items = new ArrayList<>();
		for (String name : rowMeta.getFieldNames()) {
			String item = name;
			for (int i = 0; i < fields.length; i++) {
				if (fields[i].equalsIgnoreCase(name)) {
					item = "(" + expressions[i] + ") as " + name;
				}
			}
			items.add(item);
		}
		return select(items.toArray(new String[0]));
	}

	@Override
	public DataSet orderBy(String[] fields) {
		List<String> parts = new ArrayList<>();
		for (String f : fields) {
			parts.add(quote(f, rowMeta, ""));
		}
		// Rows equal on the sort keys keep their order, as the platform's sort does.
		return sql("select * from %s order by " + String.join(", ", parts) + ", _rowid_");
	}

	@Override
	public DataSet distinct() {
		return sql("select distinct * from %s");
	}

	@Override
	public DataSet union(DataSet other) {
		return union(new DataSet[] { other });
	}

	@Override
	public DataSet union(DataSet[] others) {
		List<Object[]> all = remaining();
		for (DataSet other : others) {
			for (Row row : other) {
				Object[] values = new Object[rowMeta.getFieldCount()];
				for (int i = 0; i < values.length; i++) {
					values[i] = row.get(i);
				}
				all.add(values);
			}
		}
		return new RowsDataSet(rowMeta, all);
	}

	@Override
	public DataSet map(MapFunction function) {
		List<Object[]> mapped = new ArrayList<>();
		for (Row row : this) {
			mapped.add(function.map(row));
		}
		return new RowsDataSet(function.getResultRowMeta(), mapped);
	}

	@Override
	public GroupbyDataSet groupBy(String[] fields) {
		String[] keys = fields == null ? new String[0] : fields;
		List<String> aggregates = new ArrayList<>();
		return new GroupbyDataSet() {
			private GroupbyDataSet add(String function, String field, String alias) {
				aggregates.add(function + "(" + quote(field, rowMeta, "") + ") as \"" + alias.toLowerCase() + '"');
				return this;
			}

			@Override
			public GroupbyDataSet sum(String field) {
				return add("sum", field, field);
			}

			@Override
			public GroupbyDataSet sum(String field, String alias) {
				return add("sum", field, alias);
			}

			@Override
			public GroupbyDataSet max(String field) {
				return add("max", field, field);
			}

			@Override
			public GroupbyDataSet max(String field, String alias) {
				return add("max", field, alias);
			}

			@Override
			public GroupbyDataSet min(String field) {
				return add("min", field, field);
			}

			@Override
			public GroupbyDataSet min(String field, String alias) {
				return add("min", field, alias);
			}

			@Override
			public GroupbyDataSet maxP(String field, String valueField) {
				aggregates.add("array_get(array_agg(" + quote(valueField, rowMeta, "") + " order by " + quote(field, rowMeta, "")
						+ " desc), 1) as \"" + valueField.toLowerCase() + '"');
				return this;
			}

			@Override
			public GroupbyDataSet count() {
				return count("count");
			}

			@Override
			public GroupbyDataSet count(String alias) {
				aggregates.add("count(*) as \"" + alias.toLowerCase() + '"');
				return this;
			}

			@Override
			public DataSet finish() {
				List<String> items = new ArrayList<>();
				for (String key : keys) {
					items.add(quote(key, rowMeta, ""));
				}
				String group = items.isEmpty() ? "" : " group by " + String.join(", ", items);
				items.addAll(aggregates);
				return sql("select " + String.join(", ", items) + " from %s" + group);
			}
		};
	}

	@Override
	public JoinDataSet join(DataSet right) {
		return join(right, JoinType.INNER);
	}

	@Override
	public JoinDataSet leftJoin(DataSet right) {
		return join(right, JoinType.LEFT);
	}

	@Override
	public JoinDataSet join(DataSet right, JoinType type) {
		// The right side must itself be a RowsDataSet, because its rows are loaded into a
		// temporary table next to this one's. The platform's join takes any DataSet, while here
		// any other implementation fails this cast with a ClassCastException.
		RowsDataSet other = (RowsDataSet) right;
		List<String> on = new ArrayList<>();
		List<String> items = new ArrayList<>();
		return new JoinDataSet() {
			@Override
			public JoinDataSet on(String leftField, String rightField) {
				on.add(quote(leftField, rowMeta, "l.") + " = " + quote(rightField, other.rowMeta, "r."));
				return this;
			}

			@Override
			public JoinDataSet select(String[] leftFields, String[] rightFields) {
				items.add(items(leftFields, rowMeta, "l."));
				if (rightFields != null && rightFields.length > 0) {
					items.add(items(rightFields, other.rowMeta, "r."));
				}
				return this;
			}

			/** One list of fields of either side: a name only the right side has is taken from it. */
			@Override
			public JoinDataSet select(String[] fields) {
				List<String> parts = new ArrayList<>();
				for (String f : fields) {
					String name = Query.parseItem(f)[0];
					boolean right = rowMeta.getFieldIndex(name, false) < 0 && other.rowMeta.getFieldIndex(name, false) >= 0;
					parts.add(right ? items(new String[] { f }, other.rowMeta, "r.") : items(new String[] { f }, rowMeta, "l."));
				}
				items.add(String.join(", ", parts));
				return this;
			}

			@Override
			public DataSet finish() {
				return run("select " + String.join(", ", items) + " from %1$s l " + type.getSql() + " %2$s r on "
						+ String.join(" and ", on), RowsDataSet.this, other);
			}
		};
	}

	private DataSet sql(String template) {
		return run(template, this);
	}

	/** Select items with their aliases, the fields quoted. */
	private static String items(String[] fields, RowMeta meta, String prefix) {
		List<String> parts = new ArrayList<>();
		for (String f : fields) {
			String[] item = Query.parseItem(f);
			parts.add(quote(item[0], meta, prefix) + " as \"" + item[1].toLowerCase() + '"');
		}
		return String.join(", ", parts);
	}

	/** Puts the column names of an expression in quotes, so names with dots work; text in quotes stays. */
	public static String quote(String expression, RowMeta meta, String prefix) {
		List<String> names = new ArrayList<>();
		for (String n : meta.getFieldNames()) {
			names.add(n.toLowerCase());
		}
		StringBuilder out = new StringBuilder();
		int i = 0;
		while (i < expression.length()) {
			char c = expression.charAt(i);
			if (c == '\'') {
				int end = expression.indexOf('\'', i + 1);
				end = end < 0 ? expression.length() - 1 : end;
				out.append(expression, i, end + 1);
				i = end + 1;
			} else if (Character.isLetter(c) || c == '_') {
				int end = i;
				while (end < expression.length() && (Character.isLetterOrDigit(expression.charAt(end)) || expression.charAt(end) == '_'
						|| expression.charAt(end) == '.')) {
					end++;
				}
				String token = expression.substring(i, end);
				out.append(names.contains(token.toLowerCase()) ? prefix + '"' + token.toLowerCase() + '"' : token);
				i = end;
			} else {
				out.append(c);
				i++;
			}
		}
		return out.toString();
	}

	/** Loads the inputs into temporary tables, runs the select and reads the result. */
	private static DataSet run(String template, RowsDataSet... inputs) {
		synchronized (Store.class) {
			List<String> tables = new ArrayList<>();
			try (Statement st = Store.connection().createStatement()) {
				for (RowsDataSet input : inputs) {
					String table = "ds_" + TABLES.incrementAndGet();
					tables.add(table);
					List<String> cols = new ArrayList<>();
					for (Field f : input.rowMeta.getFields()) {
						cols.add('"' + f.getName().toLowerCase() + "\" " + f.getDataType().getSqlType());
					}
					st.execute("create local temporary table " + table + " (" + String.join(", ", cols) + ")");
					String marks = String.join(",", java.util.Collections.nCopies(cols.size(), "?"));
					try (PreparedStatement ps = Store.connection().prepareStatement("insert into " + table + " values (" + marks + ")")) {
						for (Object[] row : input.remaining()) {
							for (int i = 0; i < row.length; i++) {
								ps.setObject(i + 1, Store.toDb(row[i]));
							}
							ps.executeUpdate();
						}
					}
				}
				try (ResultSet rs = st.executeQuery(Store.translate(String.format(template, tables.toArray())))) {
					return read(rs);
				}
			} catch (SQLException e) {
				throw new IllegalStateException(e.getMessage() + " in " + template, e);
			} finally {
				try (Statement st = Store.connection().createStatement()) {
					for (String table : tables) {
						st.execute("drop table if exists " + table);
					}
				} catch (SQLException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	/** A result set as a DataSet, column names in lower case. */
	public static RowsDataSet read(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		Field[] fields = new Field[md.getColumnCount()];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(), type(md.getColumnType(i + 1)));
		}
		List<Object[]> rows = new ArrayList<>();
		while (rs.next()) {
			Object[] row = new Object[fields.length];
			for (int i = 0; i < row.length; i++) {
				Object value = Store.fromDb(rs.getObject(i + 1));
				if (value instanceof Integer && fields[i].getDataType() == DataType.LongType) {
					value = ((Integer) value).longValue();
				}
				row[i] = value;
			}
			rows.add(row);
		}
		return new RowsDataSet(new RowMeta(fields), rows);
	}

	private static DataType type(int sqlType) {
		switch (sqlType) {
		case Types.BIGINT:
			return DataType.LongType;
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
			return DataType.IntegerType;
		case Types.DECIMAL:
		case Types.NUMERIC:
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
			return DataType.BigDecimalType;
		case Types.BOOLEAN:
			return DataType.BooleanType;
		case Types.TIMESTAMP:
		case Types.DATE:
			return DataType.DateType;
		default:
			return DataType.StringType;
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(Arrays.toString(rowMeta.getFieldNames()));
		for (Object[] row : rows) {
			sb.append('\n').append(Arrays.toString(row));
		}
		return sb.toString();
	}
}
