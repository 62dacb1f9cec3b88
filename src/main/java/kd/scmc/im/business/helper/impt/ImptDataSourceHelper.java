/*
 * Static lookups that turn sets of ids into the reference data an import needs. This covers which
 * orgs, departments, owners, warehouses, units, business types and stock schemes each id may refer
 * to. Most org lookups query an org relation per id and, when it is empty, fall back to every
 * enabled or audited record. Filters come from two private builders that return a fresh QFilter
 * per call. The two getHasPermissionOrgIds overloads are the only shared state, because they
 * memoize per-user results in the IM app cache.
 */
package kd.scmc.im.business.helper.impt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.util.JSONUtils;
import kd.mpscmm.msbd.business.helper.OrgHelper;
import kd.scmc.im.business.balance.recal.BalReCalCache;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.enums.EnableStatusEnum;
import kd.sdk.annotation.SdkDeprecated;

/**
 * scmc-im 导入数据源通用方法，取值时无特殊需求原则上统一使用此类
 * <p>
 * 一般方法：若检测到为特殊的、且单据自身独立使用的该方法未提供的数据源，可先查看此文件是否有已提供的同名或相似方法，或与开发人员沟通协调添加。
 * <p>
 * 新增数据源方法命名：随意，需语义足够丰富；注释及参数选择等，同类型方法间尽可能类似。
 * 
 */
public class ImptDataSourceHelper {

	// 组织业务实体数据相关

	/**
	 * 通过<b>采购组织</b>id获取其<b>可引入</b>的<b>业务单元</b>id。
	 * <p>
	 * 无可引入业务单元 -> 获取所有业务单元
	 * 
	 * @param purOrgIds 采购组织id集合（已去重）
	 * @return Map<采购组织id, List<业务单元id>>
	 */
	public static Map<Long, List<Long>> getPurToReqOrgs(final Set<Long> purOrgIds) {
		Map<Long, List<Long>> purToReqOrgs = new HashMap<>();
		// Loaded once before the loop. Every purchase org that falls back gets this same list
		// instance, so changing one entry's list changes them all.
		List<Long> bosOrgs = new ArrayList<>(getBosOrgs());
		// 结果集
		List<Long> reqOrgs;
		for (Long orgId : purOrgIds) {
			reqOrgs = OrgUnitServiceHelper.getFromOrgs(OrgViewTypeEnum.IS_PURCHASE.getViewType(), orgId,
					OrgViewTypeEnum.IS_ORGUNIT.getViewType(), true);
			// A null or empty relation selects the fallback. For example, if org 100 has no linked
			// units, it maps to the full enabled-unit list.
			if (reqOrgs == null || reqOrgs.isEmpty()) {
				// 无可引入业务单元 -> 获取所有业务单元
				purToReqOrgs.put(orgId, bosOrgs);
			} else {
				purToReqOrgs.put(orgId, reqOrgs);
			}
		}
		return purToReqOrgs;
	}

	/**
	 * 获取<b>库存组织</b>对应的<b>采购组织</b>（无对应时取所有采购职能组织）
	 * 
	 * @param orgIds 库存组织id集合
	 * @return <库存组织，List<采购组织>>
	 */
	public static Map<Long, List<Long>> getInvToPurOrgs(Set<Long> orgIds) {
		Map<Long, List<Long>> invToPurOrgs = new HashMap<>();
		// getEnableFilter builds a new QFilter on each call, so the and() here does not affect
		// other callers.
		QFilter purFunFilter = getEnableFilter();
		purFunFilter.and("fispurchase", "=", Boolean.TRUE);
		// 采购职能组织
		Map<Object, DynamicObject> purFunOrgs = BusinessDataServiceHelper.loadFromCache("bos_org", "id",
				purFunFilter.toArray());
		Set<Object> purFunOrgIds = purFunOrgs.keySet();
		List<Long> toPurOrgIds = new ArrayList<>(10);
		for (Object purOrgId : purFunOrgIds) {
			// Cache keys are converted through their string form, so the result is a Long whatever
			// key type loadFromCache returns.
			Long purOrgIdTemp = Long.valueOf(String.valueOf(purOrgId));
			toPurOrgIds.add(purOrgIdTemp);
		}
		List<Long> purOrgs;
		for (Long orgId : orgIds) {
			purOrgs = OrgUnitServiceHelper.getFromOrgs(OrgViewTypeEnum.IS_INVENTORY.getViewType(), orgId,
					OrgViewTypeEnum.IS_PURCHASE.getViewType(), true);
			if (purOrgs == null || purOrgs.isEmpty()) {
				// As in getPurToReqOrgs, all fallback entries share the single toPurOrgIds list.
				invToPurOrgs.put(orgId, toPurOrgIds);
			} else {
				invToPurOrgs.put(orgId, purOrgs);
			}
		}
		return invToPurOrgs;
	}

	/**
	 * 通过<b>组织</b>id获取其<b>可引入</b>的<b>部门</b>id。
	 * <p>
	 * 组织无下级部门 -> 取所有已审核启用的行政组织
	 *
	 * @param orgIds        组织id集合
	 * @param orgToDefDeptId 组织id -> 指定部门id
	 * @return Map<组织id, List<部门id>>
	 */
	@SdkDeprecated
	public static Map<Long, List<Long>> getOrgToDepts(Set<Long> orgIds, Map<Long, Long> orgToDefDeptId) {
		Map<Long, List<Long>> orgToDepts = new HashMap<>(16);
		// 所有已审核启用的行政组织
		QFilter adminOrgFilter = getAuditedFilter();
		Map<Object, DynamicObject> adminOrgs = BusinessDataServiceHelper.loadFromCache("bos_adminorg", "id",
				adminOrgFilter.toArray());
		Set<Object> adminOrgIds = adminOrgs.keySet();
		List<Long> toAdminOrgIds = new ArrayList<>(10);
		for (Object adminOrgId : adminOrgIds) {
			Long orgIdTemp = Long.valueOf(String.valueOf(adminOrgId));
			toAdminOrgIds.add(orgIdTemp);
		}
		List<Long> subDeptIds;
		for (Long orgId : orgIds) {
			subDeptIds = OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList(orgId), true);
			// An empty relation result selects the fallback of all audited, enabled admin orgs,
			// each such org getting its own copy.
			if (subDeptIds.isEmpty()) {
				orgToDepts.put(orgId, new ArrayList<>(toAdminOrgIds));
			} else {
				orgToDepts.put(orgId, subDeptIds);
			}
		}

		// Without default departments, the relation lists are returned as they are.
		if (orgToDefDeptId == null || orgToDefDeptId.isEmpty()) {
			return orgToDepts;
		}
		// 若指定部门不为空，则将指定部门添加至组织的部门中
		for (Map.Entry<Long, Long> orgToDefDept : orgToDefDeptId.entrySet()) {
			Long orgId = orgToDefDept.getKey();
			Long deptId = orgToDefDept.getValue();
			List<Long> deptIds = orgToDepts.get(orgId);
			if (deptIds == null) {
				orgToDepts.put(orgId, Collections.singletonList(deptId));
			} else {
				if (!deptIds.contains(deptId)) {
					deptIds.add(deptId);
				}
			}
		}
		return orgToDepts;
	}

	/**
	 * 通过<b>组织</b>id获取其<b>可引入</b>的<b>部门</b>id，指定部门为空。
	 *
	 * @param orgIds 组织id集合
	 * @return Map<组织id, List<部门id>>
	 */
	public static Map<Long, List<Long>> getOrgToBizDepts(Set<Long> orgIds) {
		// Same lookup, with the default-department merge skipped because null is passed.
		return getOrgToDepts(orgIds, null);
	}

	/**
	 * 通过物料id取其<b>辅助属性</b><br>
	 * <p>
	 * 辅助属性-属性值控件类型、控件长度、数据类型、字段名、是否去除空格
	 * 
	 * @param materialIds 物料id集合（已去重）
	 * @return Map<String, Object>：<p>
	 *         KEY ： materialToAuxptySize， VALUE ：Map<Long, Integer> 各物料（id）辅助属性分录数；<p>
	 *         KEY ： materialToAuxSetup， VALUE ：Map<Long, List<Map<String, Object>>> 各物料（id）自定义值辅助属性的设置。<br>
	 *
	 *         设置内容：valType(数据类型)、Integer length / Integer precision/scale、Double maxValue/minValue、
	 *         istrim(是否去除空格)、flexfield(字段名称)、auxptyName、valueType(控件类型)
	 */
	@SdkDeprecated
	public static Map<String, Object> getMaterialToAuxptys(Set<Long> materialIds) {
		Map<String, Object> proKeyToAuxInfo = new HashMap<>(16);
		Map<Long, Integer> materialToAuxptySize = new HashMap<>(16);
		Map<Long, List<Map<String, Object>>> materialToAuxSetup = new HashMap<>(16);

		// 过滤物料
		QFilter materialFilter = new QFilter("id", "in", materialIds);
		// 过滤辅助属性
		QFilter flexProFilter = getAuditedFilter();
		// 物料分录辅助属性
		DataSet materialSet = QueryServiceHelper.queryDataSet(getAlgoKey(), "bd_material",
				"id as materialId,auxptyentry.auxpty as auxptyId", materialFilter.toArray(), "");
		// 辅助属性信息
		DataSet flexProSet = QueryServiceHelper.queryDataSet(getAlgoKey(), "bd_auxproperty",
				"id as auxptyId,flexfield,valuetype,manuallydatatype as datatype,istrim,name as auxptyName",
				flexProFilter.toArray(), "");

		// The inner join keeps only material rows whose auxiliary property passes the audited
		// filter. A material with no such property appears in neither result map.
		DataSet auxptyInfoSet = materialSet.join(flexProSet, JoinType.INNER)
				.select(new String[] { "materialId", "auxptyId" },
						new String[] { "flexfield", "valuetype", "datatype", "istrim", "auxptyName" })
				.on("auxptyId", "auxptyId").finish();

		while (auxptyInfoSet.hasNext()) {
			// Rows arrive one per material and property pair. The counter therefore grows by one
			// per row: a material with three joined properties ends with size 3, whatever their
			// value types.
			int auxptySize = 0;
			Map<String, Object> auxDataSetup = new HashMap<>(16);
			Row row = auxptyInfoSet.next();
			Long materialId = row.getLong("materialId");
			String valueType = row.getString("valuetype");
			if (!materialToAuxptySize.containsKey(materialId)) {
				auxptySize = 1;
			} else {
				auxptySize = materialToAuxptySize.get(materialId) + 1;
			}
			materialToAuxptySize.put(materialId, auxptySize);

			// Only rows with value type "3" go on to build a setup. They are still counted in
			// materialToAuxptySize above.
			if (!"3".equals(valueType)) {
				// 不是自定义值不需要比对
				continue;
			}
			String flexfield = row.getString("flexfield");
			String dataType = row.getString("datatype");
			Boolean istrim = row.getBoolean("istrim");
			String auxptyName = row.getString("auxptyName");
			try {
				// The datatype column holds JSON. Its "type" decides which extra keys are copied:
				// min, max, precision and scale for decimal, length for varchar, and nothing extra
				// for other types.
				Map<String, Object> dataTypeData = (Map<String, Object>) JSONUtils.cast(dataType, Map.class);
				String valType = (String) dataTypeData.get("type");
				if ("decimal".equals(valType)) {
					Double minValue = (Double) dataTypeData.get("min");
					Double maxValue = (Double) dataTypeData.get("max");
					Integer precision = (Integer) dataTypeData.get("precision");
					Integer scale = (Integer) dataTypeData.get("scale");
					auxDataSetup.put("minValue", minValue);
					auxDataSetup.put("maxValue", maxValue);
					auxDataSetup.put("precision", precision);
					auxDataSetup.put("scale", scale);
				} else if ("varchar".equals(valType)) {
					Integer length = (Integer) dataTypeData.get("length");
					auxDataSetup.put("length", length);
				}
				auxDataSetup.put("valType", valType);

				auxDataSetup.put("flexfield", flexfield);
				auxDataSetup.put("istrim", istrim);
				auxDataSetup.put("auxptyName", auxptyName);
				auxDataSetup.put("valueType", valueType);

				// Setups are grouped per material in row order. A material with three properties,
				// one of them type "3", gets a list of one setup.
				if (!materialToAuxSetup.containsKey(materialId)) {
					materialToAuxSetup.put(materialId, new ArrayList<>());
				}
				materialToAuxSetup.get(materialId).add(auxDataSetup);
			} catch (IOException e) {
				// A JSON parse failure aborts the whole lookup as a KDBizException carrying the
				// parser message.
				throw new KDBizException(String.format(
						ResManager.loadKDString("解析辅助属性值时异常：%s。", "ImptDataSourceHelperAuxptyParseErr",
								"scmc-im-business", new Object[0]),
						e.getMessage()));
			}
		}
		// Both maps are returned under fixed string keys, which callers must read back with the
		// same names and casts.
		proKeyToAuxInfo.put("materialToAuxptySize", materialToAuxptySize);
		proKeyToAuxInfo.put("materialToAuxSetup", materialToAuxSetup);
		return proKeyToAuxInfo;
	}

	/**
	 * 根据库存组织找出相应的货主，并加入组织对应的公司
	 *
	 * @param invOrgIds 库存组织id集合
	 * @return Map<库存组织id, List<货主id>>
	 */
	@SdkDeprecated
	public static Map<Long, List<Object>> getOrgToAccountOwners(Set<Long> invOrgIds) {
		Map<Long, List<Object>> invOrgToOwners = new HashMap<>(16);
		// 库存组织 -> 货主
		for (Long orgId : invOrgIds) {
			List<Object> ownerArray = OwnerHelper.getOwners(orgId);
			// The owners are copied into a new list so the company id added below goes into this
			// map's list.
			List<Object> ownerIds = new ArrayList<>(ownerArray);
			invOrgToOwners.put(orgId, ownerIds);
		}

		List<Long> orgIds = new ArrayList<>(invOrgIds);
		// 组织对应的公司 -> 货主
		Map<String, Object> param = new HashMap<>(2);
		// These flags are passed through to OrgHelper.getCompanyByOrgAndCorporation, whose meaning
		// is defined there.
		param.put("isBizUnit", false);
		param.put("isSearchUpward", true);
		Map<Long, Long> companyByOrgAndCorporation = OrgHelper.getCompanyByOrgAndCorporation(orgIds, param);
		// With no company mapping, the result holds only the owners from OwnerHelper.
		if (companyByOrgAndCorporation == null || companyByOrgAndCorporation.isEmpty()) {
			return invOrgToOwners;
		}
		for (Map.Entry<Long, Long> companyEntry : companyByOrgAndCorporation.entrySet()) {
			Long orgId = companyEntry.getKey();
			Long ownerId = companyEntry.getValue();
			// computeIfAbsent also covers an org returned by the company lookup that has no owner
			// list yet. The company id is appended after that org's owners.
			List<Object> ownerIds = invOrgToOwners.computeIfAbsent(orgId, k -> new ArrayList<>(16));
			ownerIds.add(ownerId);
		}
		return invOrgToOwners;
	}

	/**
	 * 查询物料基础计量单位，以及固定换算类型的辅助计量单位
	 * <br>
	 * 物料id -> <换算类型为 '固定换算' 的辅助计量单位id集合>
	 * 
	 * @param materialToBaseUnit 物料id -> 基本计量单位id映射<br>
	 * @return  物料id -> 辅助计量单位id集合<br>
	 */
	@SdkDeprecated
	public static Map<Long, Set<Long>> getFixedConvertTypeUnits(Map<Long, Long> materialToBaseUnit){
		Map<Long, Set<Long>> materialToUnits = new HashMap<>(16);

		// This is a live key view of the caller's map. The input map decides which materials are
		// queried and which receive a base unit below.
		Set<Long> materialIds = materialToBaseUnit.keySet();
		
		// 获取辅助计量单位
		String selectUnitFields = "measureunitid as unitId,materialid";
		// Only multi-unit rows with convert type "1" are read, restricted to the given materials.
		QFilter unitFilter = new QFilter("converttype", "=", "1");
		unitFilter.and("materialid", "in", materialIds);
		DataSet unitDataSet = QueryServiceHelper.queryDataSet(getAlgoKey(), "bd_multimeasureunit", selectUnitFields, unitFilter.toArray(), "");
		unitDataSet = unitDataSet.select(new String[] {"unitId","materialid"});
		while(unitDataSet.hasNext()){
			Row row = unitDataSet.next();
			Long materialId = row.getLong("materialid");
			Long unitId = row.getLong("unitId");

			// Rows without a material id are skipped. Unit ids are added to a set, so repeated
			// rows collapse.
			if(materialId!=null){
				if(!materialToUnits.containsKey(materialId)){
					materialToUnits.put(materialId, new HashSet<>());
				}
				materialToUnits.get(materialId).add(unitId);
			}
		}
		// 添加基本单位
		Set<Long> materialToUnits_Key = materialToUnits.keySet();
		// Every input material ends with an entry, even one with no auxiliary unit rows. For
		// example, material 10 with base unit 1 and units {2,3} yields {1,2,3}, and one with none
		// yields {base unit}.
		for (Long materialId : materialIds) {
			if(!materialToUnits_Key.contains(materialId)){
				materialToUnits.put(materialId, new HashSet<>());
			}
			materialToUnits.get(materialId).add(materialToBaseUnit.get(materialId));
		}
		return materialToUnits;
	}

	/**
	 * 查询组织所包含的仓库
	 * @param orgIds 库存组织集合（已去重）
	 * @return  Map<组织id, Set<仓库id>>
	 */
	@SdkDeprecated
	public static Map<Long, Set<Long>> getOrgToWarehouses(Set<Long> orgIds){
		return getOrgToWarehouses(orgIds, false);
	}

	/**
	 * 查询组织所包含的仓库
	 * @param orgIds 库存组织集合（已去重）
	 * @param isOpenLocation 是否只取启用仓位的仓库
	 * @return  Map<组织id, Set<仓库id>>
	 */
	public static Map<Long, Set<Long>> getOrgToWarehouses(Set<Long> orgIds, boolean isOpenLocation){
		Map<Long, Set<Long>> orgToWarehouse = new HashMap<>(16);
		// An empty input returns an empty map before any query is built.
		if(orgIds.isEmpty()){
			return orgToWarehouse;
		}
		// Setups must be in one of the orgs and have both start and init status "B". When
		// isOpenLocation is true, the warehouse must also have locations enabled.
		QFilter whFilter = new QFilter("org","in",orgIds);
		whFilter.and("startstatus", "=", "B");
		whFilter.and("initstatus", "=", "B");
		if(isOpenLocation){
			whFilter.and("warehouse.isopenlocation", "=", "1");
		}
		String whSetupSelects = "org.id,warehouse.id";
		Map<Object, DynamicObject> warehouseSetups = BusinessDataServiceHelper.loadFromCache("im_warehousesetup", whSetupSelects, whFilter.toArray());

		// Each setup row adds its warehouse to its org's set. Orgs without a matching setup are
		// absent from the map, not mapped to an empty set.
		for(DynamicObject warehouseSetup : warehouseSetups.values()){
			Long warehouseId = warehouseSetup.getLong("warehouse.id");
			Long orgId = warehouseSetup.getLong("org.id");
			if(!orgToWarehouse.containsKey(orgId)){
				orgToWarehouse.put(orgId, new HashSet<>());
			}
			orgToWarehouse.get(orgId).add(warehouseId);
		}
		return orgToWarehouse;
	}

	/**
	 * 根据单据id，找到此单据可用的业务类型id
	 *
	 * @param formId 单据id
	 * @return : <Set<Long> bizTypeIds>业务类型id集合
	 */
	public static Set<Long> getBizTypes(String formId) {
		Set<Long> bizTypeIds = new HashSet<>();
		QFilter bizTypeFilter = getAuditedFilter();
		bizTypeFilter.and("billentity.billform", "=", formId);
		Map<Object, DynamicObject> bizTypes = BusinessDataServiceHelper.loadFromCache("bd_biztype", "id",
				bizTypeFilter.toArray());
		// Business types come from audited records whose bill entity's form is formId. If none
		// match, the empty set is returned.
		if (bizTypes == null || bizTypes.isEmpty()) {
			return bizTypeIds;
		}
		for (DynamicObject bizTypeObj : bizTypes.values()) {
			Long bizTypeId = bizTypeObj.getLong("id");
			bizTypeIds.add(bizTypeId);
		}
		return bizTypeIds;
	}

	/**
	 * 查询该单据有权限且已启用的库存组织id（按当前用户缓存）
	 * 
	 * @param formId 单据标识
	 * @return 库存组织id集合
	 */
	@Deprecated
	public static Set<Long> getHasPermissionOrgIds(String formId) {
		// The cache key is the class name plus the user id and formId.
		long userId = RequestContext.get().getCurrUserId();
		IAppCache appCache = BalReCalCache.getImAppCache();
		// The user id is appended directly to the class name, then "." and formId. For example,
		// user 1001 and form im_purinbill give the class name followed by 1001.im_purinbill.
		String cacheKey = ImptDataSourceHelper.class.getName() + userId + "." + formId;
		List<Map<String, String>> hasPermissionOrgs = (List<Map<String, String>>) appCache
				.get(cacheKey, List.class);
		// On a cache miss, the org list is computed and stored. A null result is stored too and
		// recomputed on the next call.
		if (hasPermissionOrgs == null) {
			hasPermissionOrgs = NewInvOrgHelper.getHasPermissionAndStartedInvOrg(formId);
			appCache.put(cacheKey, hasPermissionOrgs);
		}
		Set<Long> orgIds = new HashSet<>(16);
		if (hasPermissionOrgs == null || hasPermissionOrgs.isEmpty()) {
			return orgIds;
		}
		for (Map<String, String> orgData : hasPermissionOrgs) {
			// Each org map must carry a numeric "id" string; otherwise Long.valueOf throws
			// NumberFormatException.
			orgIds.add(Long.valueOf(orgData.get("id")));
		}
		return orgIds;
	}

	/**
	 * 查询该单据有权限且已启用的库存组织id（按当前用户缓存）
	 *
	 * @param formId 单据标识
	 * @param appId 应用id
	 * @return 库存组织id集合
	 */
	public static Set<Long> getHasPermissionOrgIds(String formId, String appId) {
		// The per-user cache key also includes formId and appId.
		long userId = RequestContext.get().getCurrUserId();
		IAppCache appCache = BalReCalCache.getImAppCache();
		// The appId is part of the key, so the same form under different apps is cached separately
		// from the one-argument overload.
		String cacheKey = ImptDataSourceHelper.class.getName() + userId + "." + formId + "." + appId;
		List<Map<String, String>> hasPermissionOrgs = (List<Map<String, String>>) appCache
				.get(cacheKey, List.class);
		if (hasPermissionOrgs == null) {
			hasPermissionOrgs = NewInvOrgHelper.getHasPermissionAndStartedInvOrg(formId, appId);
			appCache.put(cacheKey, hasPermissionOrgs);
		}
		Set<Long> orgIds = new HashSet<>(16);
		if (hasPermissionOrgs == null || hasPermissionOrgs.isEmpty()) {
			return orgIds;
		}
		for (Map<String, String> orgData : hasPermissionOrgs) {
			orgIds.add(Long.valueOf(orgData.get("id")));
		}
		return orgIds;
	}

	/**
	 * 批量获取单据方案传输方式
	 * 
	 * @param invschemeToBills 分组数据，单据方案ID对应库存页签Id集合
	 * @return 库存页签Id，对应的传输方式
	 */
	public static Map<Long, String> getBillToTransceiver(Map<Long, List<Long>> invschemeToBills) {
		Map<Long, String> billToTransceiver = new HashMap();
		
		// 单据方案对应传输方式集合
		QFilter invSeFilter = new QFilter("id","in",invschemeToBills.keySet());
		// One query loads every scheme in the grouping together with its transceiver, instead of
		// one query per scheme.
		DynamicObjectCollection invschemes =QueryServiceHelper.query("im_invscheme", "id as invschemeId,transceivertype.transceiver as transceiver", invSeFilter.toArray());
		
		// 遍历单据方案
		for(DynamicObject invscheme :invschemes){

			Long invschemeId = invscheme.getLong("invschemeId");
			String transceiver= invscheme.getString("transceiver");

			// Each returned scheme was selected from the key set, so its group exists. Every bill
			// in the group receives that scheme's transceiver, and a later row for the same bill
			// overwrites an earlier one.
			List<Long> billIds = invschemeToBills.get(invschemeId);
			// 遍历单据页签
			for(Long billId:billIds){
				billToTransceiver.put(billId, transceiver);
			}
		}
		return billToTransceiver;
	}

	/**
	 * 查询用户有单据权限且启用的库存组织编号
	 * 
	 * @param formId 单据标识
	 * @return 可用组织：{"userId":[orgs]}
	 */
	public static Map<String, List<String>> getHasPermissionOrgs(String formId) {
		RequestContext requestContext = RequestContext.get();
        // This reads the string user id and, unlike the overloads above, does not use the cache;
        // the list is fetched on every call.
        String currUserId = requestContext.getUserId();
		Map<String, List<String>> userToPermissOrgs = new HashMap<String, List<String>>();
		List<Map<String, String>> hasPermissionOrgs = NewInvOrgHelper.getHasPermissionAndStartedInvOrg(formId);
		if (hasPermissionOrgs == null || hasPermissionOrgs.isEmpty()) {
			return new HashMap<>();
		}
		String orgNumber;
		// All org numbers land in a single list under the current user's id, so the map holds at
		// most one key.
		for (Map<String, String> orgData : hasPermissionOrgs) {
			if (!userToPermissOrgs.containsKey(currUserId)) {
				userToPermissOrgs.put(currUserId, new ArrayList<>(10));
			}
			orgNumber = orgData.get("number");
			userToPermissOrgs.get(currUserId).add(orgNumber);
		}
		return userToPermissOrgs;
	}

	/**
	 * 根据<b>单据标识</b>、<b>业务类型id</b>获取已启用的<b>单据方案</b>
	 *
	 * @param billBizTypeKeys 键集合，格式：单据标识.业务类型id
	 * @return Map<单据标识.业务类型id, List<单据方案id>>
	 */
	@SdkDeprecated
	public static Map<String, List<Long>> getBillBizTypeToInvschemes(Set<String> billBizTypeKeys) {
		List<QFilter> invschemeFilters = new ArrayList<>(10);
		for (String billBizTypeKey : billBizTypeKeys) {
			// The key is split at its first dot. For example, "im_purinbill.123" gives form
			// "im_purinbill" and business type 123. A key without a dot makes substring throw, and
			// a non-numeric tail makes Long.valueOf throw.
			int dotIndex = billBizTypeKey.indexOf('.');
			String formId = billBizTypeKey.substring(0, dotIndex);
			Long bizTypeId = Long.valueOf(billBizTypeKey.substring(dotIndex + 1, billBizTypeKey.length()));
			// 过滤单据方案
			QFilter InvschemeFilter = new QFilter("billform", "=", formId);
			InvschemeFilter.and("bitypeentry.biztype", "=", bizTypeId);
			InvschemeFilter.and("enable", "=", Boolean.TRUE);

			invschemeFilters.add(InvschemeFilter);
		}
		// 各键的条件取并集
		for (int i = 1; i < invschemeFilters.size(); i++) {
			invschemeFilters.get(0).or(invschemeFilters.get(i));
		}

		DynamicObjectCollection invschemes = QueryServiceHelper.query("im_invscheme",
				"id,billform,bitypeentry.biztype as biztypeid",
				invschemeFilters.subList(0, Math.min(1, invschemeFilters.size())).toArray(new QFilter[0]));

		Map<String, List<Long>> billBizTypeToInvschemes = new HashMap<>(16);
		for (DynamicObject invscheme : invschemes) {
			// 单据方案id
			Long invschemeId = invscheme.getLong("id");
			// 单据标识
			String billForm = invscheme.getString("billform");
			// 业务类型id
			Long bizTypeId = invscheme.getLong("biztypeid");

			// The result key is rebuilt in the same form.biztype format as the input keys, so
			// callers can look schemes up with their own keys.
			String billBizTypeKey = billForm + "." + bizTypeId;
			if (!billBizTypeToInvschemes.containsKey(billBizTypeKey)) {
				billBizTypeToInvschemes.put(billBizTypeKey, new ArrayList<>());
			}
			billBizTypeToInvschemes.get(billBizTypeKey).add(invschemeId);
		}
		return billBizTypeToInvschemes;
	}

	/**
	 * 获取所有已启用的业务单元id
	 * 
	 * @return bosOrgUnitIds
	 */
	public static Set<Long> getBosOrgs() {
		Set<Long> bosOrgs = new HashSet<>(16);
		// 业务单元
		Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache("bos_org", "id",
				getEnableFilter().toArray());

		// As in getInvToPurOrgs, keys are converted through their string form into Long ids.
		for (Object obj : orgs.keySet()) {
			Long orgId = Long.valueOf(String.valueOf(obj));
			bosOrgs.add(orgId);
		}
		return bosOrgs;
	}

	// 以下私有静态方法为类内复用封装，无需对外开放：

	/**
	 * @return 审核通过过滤器
	 */
	private static QFilter getAuditedFilter() {
		// This starts from a fresh enable filter and adds status "C". Callers may extend it with
		// and() without affecting one another.
		QFilter auditedFilter = getEnableFilter();
		// 审核通过
		auditedFilter.and("status", "=", "C");
		return auditedFilter;
	}

	/**
	 * @return 启用过滤器
	 */
	private static QFilter getEnableFilter() {
		return new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
	}

	/**
	 * The class name serves as the algo key that QueryServiceHelper.queryDataSet receives for
	 * every DataSet query here.
	 */
	private static String getAlgoKey() {
		return ImptDataSourceHelper.class.getName();
	}

}
