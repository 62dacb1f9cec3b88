// Stand-in for the platform's join of two DataSets.
package kd.bos.algo;

public interface JoinDataSet {
	JoinDataSet on(String leftField, String rightField);

	JoinDataSet select(String[] leftFields, String[] rightFields);

	JoinDataSet select(String[] leftFields);

	DataSet finish();
}
