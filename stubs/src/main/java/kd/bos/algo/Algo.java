// Stand-in for the platform's DataSet factory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.standin.RowsDataSet;

public class Algo {
	private Algo() {
	}

	public static Algo create(String key) {
		return new Algo();
	}

	public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
		List<Object[]> rows = new ArrayList<>();
		return new DataSetBuilder() {
			@Override
			public DataSetBuilder append(Object[] values) {
				rows.add(values.clone());
				return this;
			}

			@Override
			public DataSet build() {
				return new RowsDataSet(rowMeta, rows);
			}
		};
	}

	public DataSet createDataSet(List<Object[]> rows, RowMeta rowMeta) {
		return new RowsDataSet(rowMeta, new ArrayList<>(rows));
	}

	/** The union of the inputs' query results; the inputs select the same columns. */
	public DataSet createDataSet(kd.bos.algo.input.OrmInput[] inputs) {
		List<String> names = new ArrayList<>();
		List<Object[]> rows = new ArrayList<>();
		for (kd.bos.algo.input.OrmInput input : inputs) {
			kd.bos.standin.Query.Result result = kd.bos.standin.Query.select(input.getEntityName(), input.getSelectFields(),
					input.getFilters(), null, -1);
			names = result.names;
			rows.addAll(result.rows);
		}
		return RowsDataSet.of(names, rows);
	}
}
