// Stand-in for the platform's SQL builder: SQL text with its parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
	private final StringBuilder sql = new StringBuilder();
	private final List<Object> params = new ArrayList<>();

	public SqlBuilder append(String text, Object... values) {
		sql.append(text);
		Collections.addAll(params, values);
		return this;
	}

	public SqlBuilder appendIn(String field, Object[] values) {
		sql.append(' ').append(field).append(" in (").append(String.join(",", Collections.nCopies(Math.max(values.length, 1), "?"))).append(')');
		if (values.length == 0) {
			params.add(null);
		}
		Collections.addAll(params, values);
		return this;
	}

	public SqlBuilder appendIn(String field, Collection<?> values) {
		return appendIn(field, values.toArray());
	}

	public String getSQL() {
		return sql.toString();
	}

	public Object[] getParams() {
		return params.toArray();
	}
}
