// Stand-in for the platform's cross-app service dispatch: runs the stand-in of the named service method and records each call.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.standin.BdWbsService;

public class DispatchServiceHelper {
	/** Calls made, as "cloud/app/service.method". */
	public static final List<String> CALLS = new ArrayList<>();

	@SuppressWarnings("unchecked")
	public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
		String name = cloud + "/" + app + "/" + service + "." + method;
		CALLS.add(name);
		if ("bd/bd/BdWbsService.queryBdWbs".equals(name)) {
			return BdWbsService.queryBdWbs((String) args[0], (String) args[1]);
		}
		if ("bd/bd/IMasterDataService.updateMaterialAuxpty".equals(name)) {
			kd.bos.standin.BdMasterDataService.updateMaterialAuxpty((Boolean) args[0], (java.util.Map<Long, java.util.Map<Long, Boolean>>) args[1]);
			return null;
		}
		throw new UnsupportedOperationException("no stand-in for " + name + Arrays.toString(args));
	}
}
