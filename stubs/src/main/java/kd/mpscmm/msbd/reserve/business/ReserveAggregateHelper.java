// Stand-in for the reserve app's aggregate helper: aggregation is initialised when a msmod_reserve_aggconfig row says so.
package kd.mpscmm.msbd.reserve.business;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReserveAggregateHelper {
	public static boolean isAggregateInit() {
		return QueryServiceHelper.exists("msmod_reserve_aggconfig", new QFilter("isinit", "=", true).toArray());
	}
}
