// Stand-in for the platform's grouping of a DataSet.
package kd.bos.algo;

public interface GroupbyDataSet {
	GroupbyDataSet sum(String field);

	GroupbyDataSet sum(String field, String alias);

	GroupbyDataSet max(String field);

	GroupbyDataSet max(String field, String alias);

	GroupbyDataSet min(String field);

	GroupbyDataSet min(String field, String alias);

	GroupbyDataSet count();

	GroupbyDataSet count(String alias);

	/** The value of the second field on the row where the first is largest. */
	GroupbyDataSet maxP(String field, String valueField);

	DataSet finish();
}
