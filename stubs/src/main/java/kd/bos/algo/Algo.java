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
}
