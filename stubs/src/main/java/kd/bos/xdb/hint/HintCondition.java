// Stand-in for a sharding hint condition: a column, a filter type and its value.
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {
	private final String column;
	private final FilterType type;
	private final Object value;

	public HintCondition(String column, FilterType type, Object value) {
		this.column = column;
		this.type = type;
		this.value = value;
	}

	@Override
	public String toString() {
		return column + " " + type + " " + value;
	}
}
