// Stand-in for the platform's DataSet: rows with a RowMeta, read once as an iterator; operations give new DataSets.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
	RowMeta getRowMeta();

	@Override
	void close();

	DataSet copy();

	boolean isEmpty();

	DataSet filter(String expression);

	DataSet select(String fields);

	DataSet select(String... fields);

	DataSet addField(String expression, String alias);

	DataSet removeFields(String... fields);

	DataSet updateFields(String[] fields, String[] expressions);

	DataSet orderBy(String[] fields);

	DataSet distinct();

	DataSet union(DataSet other);

	DataSet union(DataSet[] others);

	GroupbyDataSet groupBy(String[] fields);

	JoinDataSet join(DataSet right);

	JoinDataSet join(DataSet right, JoinType type);

	JoinDataSet leftJoin(DataSet right);

	DataSet map(MapFunction function);
}
