// Stand-in for the platform's ORM facade: turns DataSet rows into plain query-row objects.
package kd.bos.orm;

import java.util.Arrays;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.Query;

public class ORM {
	public static ORM create() {
		return new ORM();
	}

	/** One object per row, its property names the DataSet's field names. */
	public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
		Query.Result result = new Query.Result();
		result.names.addAll(Arrays.asList(dataSet.getRowMeta().getFieldNames()));
		for (Row row : dataSet) {
			Object[] values = new Object[result.names.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = row.get(i);
			}
			result.rows.add(values);
		}
		return Query.toObjects(result);
	}
}
