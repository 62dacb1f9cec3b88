// Stand-in for the balance engine's update arguments: the rule and the transformed bill rows (source column names).
package kd.bos.biz.balance.model;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class BalanceUpdateArgs {
	private final UpdateRule rule;
	private final DataSet billData;

	public BalanceUpdateArgs(UpdateRule rule, DataSet billData) {
		this.rule = rule;
		this.billData = billData;
	}

	public UpdateRule getRule() {
		return rule;
	}

	/** A fresh copy of the rows on each call. */
	public DataSet getBillData() {
		return billData.copy();
	}

	/** The balance key (fkeycol) a bill row updates: the values of the rule's key columns. */
	public String keyOf(Row row) {
		StringBuilder key = new StringBuilder();
		for (String col : rule.getUpdateKeyCol()) {
			key.append(row.get(rule.getTargetSrcColMap().get(col))).append('|');
		}
		return key.toString();
	}
}
