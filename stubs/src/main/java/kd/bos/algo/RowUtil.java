// Stand-in for the platform's row helper.
package kd.bos.algo;

public class RowUtil {
	/** The row's values in column order, as a new array. */
	public static Object[] toArray(Row row) {
		Object[] values = new Object[row.getRowMeta().getFieldCount()];
		for (int i = 0; i < values.length; i++) {
			values[i] = row.get(i);
		}
		return values;
	}
}
