// Stand-in for the platform's DataSet column types.
package kd.bos.algo;

public class DataType {
	public static final DataType StringType = new DataType("varchar");
	public static final DataType LongType = new DataType("bigint");
	public static final DataType IntegerType = new DataType("int");
	public static final DataType BigDecimalType = new DataType("decimal(38,10)");
	public static final DataType BooleanType = new DataType("boolean");
	public static final DataType DateType = new DataType("timestamp");
	public static final DataType TimestampType = new DataType("timestamp");

	private final String sqlType;

	private DataType(String sqlType) {
		this.sqlType = sqlType;
	}

	/** The H2 column type of this kind. */
	public String getSqlType() {
		return sqlType;
	}

	/** The kind that holds a Java value. */
	public static DataType of(Object value) {
		if (value instanceof Long) {
			return LongType;
		}
		if (value instanceof Integer || value instanceof Short) {
			return IntegerType;
		}
		if (value instanceof java.math.BigDecimal || value instanceof Double || value instanceof Float) {
			return BigDecimalType;
		}
		if (value instanceof Boolean) {
			return BooleanType;
		}
		if (value instanceof java.util.Date) {
			return DateType;
		}
		return StringType;
	}
}
