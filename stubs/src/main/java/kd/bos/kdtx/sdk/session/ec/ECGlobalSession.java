// Stand-in for the global (EC) transaction session: records each session begun, the services registered in it and its business type and info.
package kd.bos.kdtx.sdk.session.ec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.constant.GlobalSessionType;

public class ECGlobalSession {
	/** Sessions begun, latest last: name, route, type, services ("cloud/app/service" to its param), businessType, businessInfo. */
	public static final List<Map<String, Object>> SESSIONS = new ArrayList<>();

	public static void begin(String name, DBRoute route, GlobalSessionType type) {
		Map<String, Object> session = new LinkedHashMap<>();
		session.put("name", name);
		session.put("route", route.getRouteKey());
		session.put("type", type);
		session.put("services", new LinkedHashMap<String, CommonParam>());
		SESSIONS.add(session);
	}

	@SuppressWarnings("unchecked")
	public static void register(String cloud, String app, String service, CommonParam param, CommonParam cancelParam, String serviceName) {
		((Map<String, CommonParam>) current().get("services")).put(cloud + "/" + app + "/" + service, param);
	}

	public static void setBusinessType(String businessType) {
		current().put("businessType", businessType);
	}

	public static void setBusinessInfo(List<String> businessInfo) {
		current().put("businessInfo", businessInfo);
	}

	private static Map<String, Object> current() {
		if (SESSIONS.isEmpty()) {
			throw new IllegalStateException("no global session begun");
		}
		return SESSIONS.get(SESSIONS.size() - 1);
	}
}
