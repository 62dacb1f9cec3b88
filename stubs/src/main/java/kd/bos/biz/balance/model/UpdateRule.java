// Stand-in for the balance engine's update rule: which bill updates which balance, how (+1/-1), by which columns.
package kd.bos.biz.balance.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class UpdateRule {
	private final String balanceNo;
	private final BalanceTB balanceTB;
	private final String entityNumber;
	private final boolean enable;
	private final int updateType;
	private final List<String> updateKeyCol;
	private final QFilter filter;
	private final List<String> plugins;
	/** target (balance) column to source column; source column to its full name on the bill; logic column to full name. */
	private final Map<String, String> targetSrcColMap = new LinkedHashMap<>();
	private final Map<String, String> srcColFullNameMap = new LinkedHashMap<>();
	private final Map<String, String> logicColMap = new LinkedHashMap<>();

	public UpdateRule(String balanceNo, BalanceTB balanceTB, String entityNumber, boolean enable, int updateType,
			List<String> updateKeyCol, QFilter filter, List<String> plugins) {
		this.balanceNo = balanceNo;
		this.balanceTB = balanceTB;
		this.entityNumber = entityNumber;
		this.enable = enable;
		this.updateType = updateType;
		this.updateKeyCol = updateKeyCol;
		this.filter = filter;
		this.plugins = plugins;
	}

	public String getBalanceNo() {
		return balanceNo;
	}

	public BalanceTB getBalanceTB() {
		return balanceTB;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public boolean isEnable() {
		return enable;
	}

	public int getUpdateType() {
		return updateType;
	}

	public List<String> getUpdateKeyCol() {
		return updateKeyCol;
	}

	public QFilter getFilter() {
		return filter;
	}

	public List<String> getPlugins() {
		return plugins;
	}

	public Map<String, String> getTargetSrcColMap() {
		return targetSrcColMap;
	}

	public Map<String, String> getSrcColFullNameMap() {
		return srcColFullNameMap;
	}

	public Map<String, String> getLogicColMap() {
		return logicColMap;
	}
}
