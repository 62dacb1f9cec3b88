// Stand-in for the platform's DataSet builder.
package kd.bos.algo;

public interface DataSetBuilder {
	DataSetBuilder append(Object[] values);

	DataSet build();
}
