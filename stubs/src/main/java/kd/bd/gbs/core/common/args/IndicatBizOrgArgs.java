// Stand-in for the indicator service's org argument: the org's number and name, or the overall row.
package kd.bd.gbs.core.common.args;

public class IndicatBizOrgArgs {
	private final String number;
	private final String name;
	private final boolean all;

	public IndicatBizOrgArgs(String number, String name, boolean all) {
		this.number = number;
		this.name = name;
		this.all = all;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public boolean isAll() {
		return all;
	}
}
