// Stand-in for the platform's cross-app service dispatch: runs the stand-in of the named service method and records each call.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.standin.BdWbsService;
import kd.bos.standin.LotMainFileService;

public class DispatchServiceHelper {
	/** Calls made, as "cloud/app/service.method". */
	public static final List<String> CALLS = new ArrayList<>();

	@SuppressWarnings("unchecked")
	public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
		String name = cloud + "/" + app + "/" + service + "." + method;
		CALLS.add(name);
		// Only the service methods named below answer in this stub, and any other name throws
		// UnsupportedOperationException, whereas the platform dispatches the call to whatever
		// service the named cloud and app register.
		if ("bd/bd/BdWbsService.queryBdWbs".equals(name)) {
			return BdWbsService.queryBdWbs((String) args[0], (String) args[1]);
		}
		if ("bd/bd/IMasterDataService.updateMaterialAuxpty".equals(name)) {
			kd.bos.standin.BdMasterDataService.updateMaterialAuxpty((Boolean) args[0], (java.util.Map<Long, java.util.Map<Long, Boolean>>) args[1]);
			return null;
		}
		if ("bd/sbd/RequireTypeService.getRequireType".equals(name)) {
			return kd.bos.standin.RequireTypeService.getRequireType((java.util.Map<Long, java.util.Set<Long>>) args[0], (String) args[1]);
		}
		if (name.startsWith("mpscmm/mscommon/LotMainFileService.")) {
			switch (method) {
			case "isUseLotMainFile":
				return LotMainFileService.isUseLotMainFile();
			case "getUnqctrl":
				return LotMainFileService.getUnqctrl();
			case "getLotMainFileBillConfigByBillAndLotNum":
				return LotMainFileService.getLotMainFileBillConfigByBillAndLotNum((String) args[0], (String) args[1]);
			case "getReturnParamMapping":
				return LotMainFileService.getReturnParamMapping((String) args[2]);
			default:
				break;
			}
		}
		if ("scmc/sm/SalService.expandKitStructure".equals(name)) {
			return kd.bos.standin.SmKitService.expandKitStructure((java.util.List<java.util.Map<String, Object>>) args[0]);
		}
		if ("scmc/ism/SettleBillService.validateSettle".equals(name)) {
			return kd.bos.standin.IsmSettleService.validateSettle((java.util.Map<String, java.util.Set<Long>>) args[0]);
		}
		if ("mpscmm/msbd/CommonHelperService.getInvoiceBizType".equals(name)) {
			return kd.bos.standin.MsbdCommonHelperService.getInvoiceBizType((Long) args[0]);
		}
		throw new UnsupportedOperationException("no stand-in for " + name + Arrays.toString(args));
	}
}
