// Stand-in for the platform's conversion-rule condition: a filter condition plus an expression and its readable text (as JSON).
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

public class CRCondition {
	private FilterCondition filterCondition = new FilterCondition();
	private String expression;
	private String exprTran;

	public FilterCondition getFilterCondition() {
		return filterCondition;
	}

	public void setFilterCondition(FilterCondition filterCondition) {
		this.filterCondition = filterCondition;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	/** The condition as a user reads it. */
	public String getExprTran() {
		return exprTran;
	}

	public void setExprTran(String exprTran) {
		this.exprTran = exprTran;
	}
}
