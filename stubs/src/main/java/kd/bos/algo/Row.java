// Stand-in for the platform's DataSet row.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
	Object get(int index);

	Object get(String field);

	RowMeta getRowMeta();

	default String getString(String field) {
		Object value = get(field);
		return value == null ? null : value.toString();
	}

	default String getString(int index) {
		Object value = get(index);
		return value == null ? null : value.toString();
	}

	default Long getLong(String field) {
		Object value = get(field);
		return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
	}

	default Long getLong(int index) {
		return getLong(getRowMeta().getField(index).getName());
	}

	default Integer getInteger(String field) {
		Object value = get(field);
		return value == null ? null : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
	}

	default Integer getInteger(int index) {
		return getInteger(getRowMeta().getField(index).getName());
	}

	default BigDecimal getBigDecimal(String field) {
		Object value = get(field);
		return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
	}

	default BigDecimal getBigDecimal(int index) {
		return getBigDecimal(getRowMeta().getField(index).getName());
	}

	default Boolean getBoolean(String field) {
		Object value = get(field);
		return value == null ? null : value instanceof Boolean ? (Boolean) value : "1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString());
	}

	default Date getDate(String field) {
		return (Date) get(field);
	}

	default Date getDate(int index) {
		return (Date) get(index);
	}
}
