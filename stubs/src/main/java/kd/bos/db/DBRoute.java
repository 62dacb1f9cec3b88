// Stand-in for the platform's database route; every route maps to the one stand-in store.
package kd.bos.db;

public class DBRoute {
	public static final DBRoute basedata = new DBRoute("sys");
	public static final DBRoute base = new DBRoute("sys");
	public static final DBRoute meta = new DBRoute("meta");

	private final String routeKey;

	public DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	public static DBRoute of(String routeKey) {
		return new DBRoute(routeKey);
	}

	public String getRouteKey() {
		return routeKey;
	}
}
