// Stand-in for the balance engine's data transform: turns the bill rows into the rows that update the balance.
package kd.bos.biz.balance.model;

import kd.bos.algo.DataSet;

public interface IDataTransform {
	DataSet doTransform(DataSet srcData);
}
