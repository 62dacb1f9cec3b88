/*
 * Works out which organisation owns stock for an inventory organisation by asking the organisation
 * service for related accounting-view organisations. getOwners lists them without duplicates, and
 * getOwnerDefValue picks the first one or falls back to the organisation's company.
 * handleTransOut4InOwner uses that default to fill missing owners on bill entries before an
 * operation runs.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

public class OwnerHelper {

	/**
	 * Asks for the default relation from the accounting view to the inventory view in the
	 * "fromorg" direction for orgId; the result is cast to Long, so the service must return a Long
	 * or null.
	 */
	public static Long getDefaultOwner(Long orgId){
		Long ownerId = null;
		OrgRelationParam orgParam = new OrgRelationParam();
		orgParam.setToViewType(OrgViewTypeEnum.IS_INVENTORY.getViewType());
		orgParam.setFromViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
		orgParam.setDirectViewType("fromorg");
		orgParam.setOrgId(orgId);
		ownerId = (Long) OrgUnitServiceHelper.getDefaultOrgRelation(orgParam);
		return ownerId;
	}

	/**
	 * 查询归属组织
	 *
	 * @param orgId
	 *            归属组织关联的库存组织
	 * @param billTypeId
	 *            单据类型，保留参数。
	 */
	public static ArrayList<Object> getOwners(Long orgId, Long billTypeId) {
		// billTypeId is ignored, so both overloads return the same list for the same orgId.
		return getOwners(orgId);
	}

	/**
	 * 查询归属组织
	 *
	 * @param orgId
	 *            归属组织关联的库存组织
	 */
	@SdkDeprecated
	public static ArrayList<Object> getOwners(Long orgId) {
		// A null orgId gives an empty list; otherwise ids keep the service's order and later
		// repeats are dropped, so [3, 5, 3] becomes [3, 5].
		ArrayList<Object> array = new ArrayList<>();
		if (orgId == null) {
			return array;
		}
		// 取实体上有存货核算权限（即use属性）的库存组织id
		List<Long> ownerOrgs = OrgUnitServiceHelper.getFromOrgs(OrgViewTypeEnum.IS_INVENTORY.getViewType(), orgId,
				OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
		if (ownerOrgs != null && ownerOrgs.size() > 0) {
			for (int i = 0; i < ownerOrgs.size(); i++) {
				Long ownerOrgId = ownerOrgs.get(i);
				if (!array.contains(ownerOrgId)) {
					array.add(ownerOrgs.get(i));
				}
			}
		}
		return array;
	}

	/**
	 * Falls back in three steps: null or 0 gives 0L; otherwise the first id from getOwners is
	 * used; if that list is empty, the "id" of the company map is used, or 0L when that map is
	 * null or empty.
	 */
	@SdkDeprecated
	public static Object getOwnerDefValue(Long toOrgId) {
		if (toOrgId == null || toOrgId.equals(0L)) {
			return 0L;
		} else {
			ArrayList<Object> orgIds = getOwners(toOrgId);
			Object defOwnerId;
			if (orgIds.isEmpty()) {
				// 如果调入组织下没有使用库存核算的，则取出该库存组织的所属法人的法人组织id。
				Map<String, Object> map = kd.mpscmm.msbd.business.helper.OrgHelper.getCompanyByOrgAndCorporation(toOrgId, false, true);
				if (map == null || map.isEmpty()) {
					defOwnerId = 0L;
				} else {
					defOwnerId = map.get("id");
				}
			} else {
				defOwnerId = orgIds.get(0);
			}
			return defOwnerId;
		}
	}

	public static void handleTransOut4InOwner(final BeforeOperationArgs e){

		DynamicObject[] datas = e.getDataEntities();
		if (datas == null || datas.length == 0) {
			return;
		}
		// Caches the default owner per receiving organisation id across all bills in the batch, so
		// each organisation is usually looked up once.
		Map<Long, DynamicObject> ownerMap = new HashMap<Long, DynamicObject>(datas.length);
		String transType;
		DynamicObject invscheme, inOrg, owner;
		boolean isOutUpdate;
		for (DynamicObject data : datas) {
			transType = data.getString("transtype");
			invscheme = data.getDynamicObject("invscheme");
			inOrg = data.getDynamicObject("inorg");

			if (invscheme == null) {
				continue;
			}
			isOutUpdate = invscheme.getBoolean("isoutupdate");
			// Only bills whose scheme has isoutupdate set, whose transtype is "B" and that name a
			// receiving organisation are changed.
			if (!isOutUpdate || !"B".equals(transType) || inOrg == null) {
				continue;
			}
			Object inOrgPkValue = inOrg.getPkValue();

			DynamicObjectCollection entrys = data.getDynamicObjectCollection("billentry");
			String outOwnerType;
			String ownerType;
			for (DynamicObject entry : entrys) {
				owner = entry.getDynamicObject("owner");
				ownerType = entry.getString("ownertype");
				outOwnerType = entry.getString("outownertype");
				// && binds tighter than ||, so an entry is filled only when outownertype is
				// "bos_org" and either ownertype is empty or owner is null; both fields are then
				// overwritten.
				if (!StringUtils.isEmpty(ownerType) && owner != null || !"bos_org".equals(outOwnerType)) {
					continue;
				}
				entry.set("ownertype", "bos_org");
				DynamicObject inOwner = ownerMap.get(inOrgPkValue);
				if (inOwner == null) {
					// The receiving organisation's primary key is cast to Long, and the default
					// owner found for it is loaded from the cache as a "bos_org" object.
					Object ownerDefValue = getOwnerDefValue((Long) inOrgPkValue);
					inOwner = BusinessDataServiceHelper.loadSingleFromCache(ownerDefValue, "bos_org");
					ownerMap.put((Long) inOrgPkValue, inOwner);
				}
				entry.set("owner", inOwner);
			}
		}
	}
}
