/*
 * Wraps calls to the platform's EC distributed-transaction services for purchase bill
 * unaudit-and-delete, purchase receipt write-back, and release of reservations on row close or
 * unclose. The two purchase methods open a COMBINATION global session on the "scm" route, register
 * one service with its params under "param", and tag the session with a business type and info
 * strings when there are any. The row methods call ECServiceHelper.execute inside a try that logs
 * and swallows failures. Business info strings take the form "entity#id" or
 * "entity#opKey#entryId".
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.ext.tx.ec.consumer.ECServiceHelper;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.constant.GlobalSessionType;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

/**
* 发布相关的EC服务
* 
*
*/
public class ImECServiceHelper {

	private static final Log logger = LogFactory
			.getLog(ImECServiceHelper.class);

	/**
	 * 
	 * 调用采购服务接口，反采购服务删除业务
	 * 
	 * @param params
	 * @param businessInfo
	 */
	public static void callScmPurBillUnAduitAndDeleteService(Map params,
			List<String> businessInfo) {

		CommonParam commonParam = new CommonParam();
		commonParam.put("param", params);
		// The session must be begun before register, which attaches the service to the session
		// just begun.
		ECGlobalSession.begin("im_deletepurbill", DBRoute.of("scm"),
				GlobalSessionType.COMBINATION);

		ECGlobalSession.register("scmc", "im", "ScmPurBillUnAduitAndDeleteService", commonParam, null, (String)null);

		// Business type and info are set only when info strings are given.
		if (!CollectionUtils.isEmpty(businessInfo)) {
			ECGlobalSession.setBusinessType("ScmPurBillUnAduitAndDeleteService");
			ECGlobalSession.setBusinessInfo(businessInfo);
		}
	}

	/**
	 * 
	 * 调用采购服务接口，反写核销信息
	 * 
	 * @param dataEntities
	 */
	public static void callScmPurUpdReceiptDataService(DynamicObject[] dataEntities) {

		// Write-back params are built from the bills; a null or empty result returns before any
		// session is begun.
		Map<Long, Map<String, Object>> param = ScmPurDownPushInvHelper
				.buildWriteBackParam(dataEntities);

		if (param == null || param.isEmpty()) {
			return;
		}

		CommonParam commonParam = new CommonParam();
		commonParam.put("param", param);

		List<String> bussinesInfos = ImECServiceHelper.createBusinessInfo(dataEntities);
		
		ECGlobalSession.begin("im_wbpurreceipt", DBRoute.of("scm"),
				GlobalSessionType.COMBINATION);
		
		ECGlobalSession.register("scmc", "im", "ScmPurUpdReceiptDataService", commonParam, null, (String)null);
		if (!CollectionUtils.isEmpty(bussinesInfos)) {
			ECGlobalSession.setBusinessType("ScmPurUpdReceiptDataService");
			ECGlobalSession.setBusinessInfo(bussinesInfos);
		}
	}

	/**
	 * 
	 * 
	 * 单据行关闭，释放销售预留数量
	 * 
	 * @param entryIds
	 */
	public static void billRowCloseReserveRelease(Set<Long> entryIds,
			String entityName, String opKey) {
		// Passes "rowclose", which selects the release scene code and name.
		billRowCloseOrUnCloseReleaseService(entryIds, entityName, "rowclose",
				opKey);
	}

	/**
	 * 
	 * 单据行反关闭，反预留权量释放
	 * 
	 * @param entryIds
	 */
	public static void billRowUnCloseReserveRelease(Set<Long> entryIds,
			String entityName, String opKey) {
		// Passes "rowunclose", which selects the reverse-release scene code and name.
		billRowCloseOrUnCloseReleaseService(entryIds, entityName, "rowunclose",
				opKey);
	}

	private static void billRowCloseOrUnCloseReleaseService(
			Set<Long> entryIds, String entityName, String rowOp, String opKey) {

		CommonParam commonParam = new CommonParam();
		commonParam.put("entryIds", entryIds);
		commonParam.put("rowOp", rowOp);
		commonParam.put("opKey", opKey);
		commonParam.put("entityName", entityName);

		// entryIds must not be null; one info string is added per entry, for example entity
		// "im_saloutbill", opKey "close", entry 101 gives "im_saloutbill#close#101".
		List<String> businessInfos = new ArrayList<>(entryIds.size());
		for (long entryId : entryIds) {
			businessInfos.add(entityName + "#" + opKey + "#" + entryId);
		}

		// Any rowOp other than "rowclose" maps to the unrelease scene.
		String scenesCode = "rowclose".equals(rowOp) ? "rowreserverelease" : "rowunreserverelease";

        String scenesName = "rowclose".equals(rowOp)? 
                ResManager.loadKDString("行关闭预留释放", "ImECServiceHelper_0", "scmc-im-business", new Object[0]):
                    ResManager.loadKDString("行反关闭预留释放反向", "ImECServiceHelper_1", "scmc-im-business", new Object[0]);

		try {
			// The scene name is put on the thread before execute so the call runs under it.
			ECServiceHelper.setThreadLocalSceneName(scenesName);

			ECServiceHelper.execute("scmc", "im", "BillRowOpReserveReleaseDataService",
					commonParam, DBRoute.of("scm"), scenesCode, null,
					businessInfos, null, false);
		} catch (Exception e) {
			logger.error("调用ECServiceHelper.execute发生异常", e);
		}
	}

	public static List<String> createBusinessInfo(DynamicObject[] dataEntities) {

		// Null or empty input yields an immutable empty list.
		if (dataEntities == null || dataEntities.length == 0) {
			return Collections.emptyList();
		}
		// The entity name is taken from the first bill and used for all; for example, id 1001
		// gives "im_purinbill#1001".
		BillEntityType entityType = (BillEntityType) dataEntities[0]
				.getDataEntityType();
		String entityTypeStr = entityType.getName();
		List<String> bussinesInfos = new ArrayList<String>(dataEntities.length);
		for (DynamicObject entity : dataEntities) {
			long id = entity.getLong("id");
			bussinesInfos.add(entityTypeStr + "#" + id);
		}
		return bussinesInfos;

	}

}
