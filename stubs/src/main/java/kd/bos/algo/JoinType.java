// Stand-in for the platform's DataSet join kinds.
package kd.bos.algo;

public enum JoinType {
	INNER("inner join"), LEFT("left join"), RIGHT("right join"), FULL("full join");

	private final String sql;

	JoinType(String sql) {
		this.sql = sql;
	}

	public String getSql() {
		return sql;
	}
}
