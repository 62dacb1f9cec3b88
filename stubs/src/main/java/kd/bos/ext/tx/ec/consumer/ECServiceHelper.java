// Stand-in for the cross-service (EC) call helper: records each call with its scene name, scene code, param and business info.
package kd.bos.ext.tx.ec.consumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.CommonParam;

public class ECServiceHelper {
	/** Calls made, latest last: service ("cloud/app/service"), sceneName, sceneCode, route, param, businessInfo. */
	public static final List<Map<String, Object>> CALLS = new ArrayList<>();
	private static final ThreadLocal<String> SCENE_NAME = new ThreadLocal<>();

	public static void setThreadLocalSceneName(String sceneName) {
		SCENE_NAME.set(sceneName);
	}

	/**
	 * This stub ignores cancelParam, businessType and async and calls nothing, unlike the
	 * platform, which invokes the named service.
	 */
	public static void execute(String cloud, String app, String service, CommonParam param, DBRoute route, String sceneCode,
			CommonParam cancelParam, List<String> businessInfo, String businessType, boolean async) {
		Map<String, Object> call = new LinkedHashMap<>();
		call.put("service", cloud + "/" + app + "/" + service);
		call.put("sceneName", SCENE_NAME.get());
		call.put("sceneCode", sceneCode);
		call.put("route", route.getRouteKey());
		call.put("param", param);
		call.put("businessInfo", businessInfo);
		CALLS.add(call);
	}
}
