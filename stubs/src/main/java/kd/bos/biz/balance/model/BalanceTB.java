// Stand-in for the balance engine's balance table: its physical table, whether it is enabled, its route.
package kd.bos.biz.balance.model;

import kd.bos.db.DBRoute;

public class BalanceTB {
	private final String tb;
	private final boolean enable;
	private final DBRoute dbRoute;

	public BalanceTB(String tb, boolean enable, DBRoute dbRoute) {
		this.tb = tb;
		this.enable = enable;
		this.dbRoute = dbRoute;
	}

	public String getTb() {
		return tb;
	}

	public boolean isEnable() {
		return enable;
	}

	public DBRoute getDbRoute() {
		return dbRoute;
	}
}
