// Stand-in for the platform's row map function of a DataSet.
package kd.bos.algo;

import java.io.Serializable;

public abstract class MapFunction implements Serializable {
	private static final long serialVersionUID = 1L;

	public abstract Object[] map(Row row);

	public abstract RowMeta getResultRowMeta();
}
