// Stand-in for the reserve app's aggregate helper: aggregation is initialised when a msmod_reserve_aggconfig row says so; its dimensions are that row's fields.
package kd.mpscmm.msbd.reserve.business;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReserveAggregateHelper {
	public static boolean isAggregateInit() {
		return QueryServiceHelper.exists("msmod_reserve_aggconfig", new QFilter("isinit", "=", true).toArray());
	}

	/** The aggregation settings: "aggregateField", the list of dimension fields (comma-separated in the config row). */
	public static java.util.Map<String, Object> getAggregateConfig() {
		java.util.Map<String, Object> config = new java.util.HashMap<>();
		java.util.List<String> fields = new java.util.ArrayList<>();
		for (kd.bos.dataentity.entity.DynamicObject row : QueryServiceHelper.query("msmod_reserve_aggconfig", "aggregatefield", null)) {
			for (String field : row.getString("aggregatefield").split(",")) {
				if (!field.trim().isEmpty()) {
					fields.add(field.trim());
				}
			}
		}
		config.put("aggregateField", fields);
		return config;
	}
}
