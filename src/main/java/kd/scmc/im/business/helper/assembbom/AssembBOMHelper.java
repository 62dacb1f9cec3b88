/*
 * Looks up material inventory records for a set of master IDs within one organization's base-data
 * scope. It also keeps only the BOM entries that are in effect at a given business time, and
 * writes each kept entry's usage rate into a map the caller supplies. The two static methods do
 * not depend on each other.
 */
package kd.scmc.im.business.helper.assembbom;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 组装BOM接口
 */
@SdkDeprecated
public class AssembBOMHelper {

	/**
	 * 根据组织与物料内码获取物料库存信息
	 * 
	 * @param ids 物料内码集合
	 * @param org 组织ID
	 * @return 物料库存信息
	 */
	public static DynamicObjectCollection getMaterialInvInfoByOrgAndMasterIds(Set<Long> ids, Long org) {
		// Keeps only rows whose status is "C" and whose enable flag is "1". The organization's
		// base-data filter is then ANDed onto these rows, so the query returns only materials
		// visible to that organization.
		QFilter filterInventory = new QFilter("masterid", "in", ids);
		filterInventory.and(new QFilter("status", "=", "C"));
		filterInventory.and(new QFilter("enable", "=", "1"));
		QFilter basedataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", org);
		DynamicObjectCollection materials = QueryServiceHelper.query("bd_materialinventoryinfo",
				"id,masterid,inventoryunit", filterInventory.and(basedataFilter).toArray());
		return materials;
	}

	/**
	 * 根据业务时间获取BOM用量列表
	 * 
	 * @param bomEntrys        BOM明细 启用的
	 * @param bizTime          业务时间
	 * @param materialUsageMap 物料用量
	 * @return 业务时间内生效的BOM明细
	 */
	public static List<DynamicObject> getValidBomEntryByBizTime(DynamicObjectCollection bomEntrys, Date bizTime,
			Map<Long, BigDecimal> materialUsageMap) {
		// Empty input returns the shared immutable empty list, so callers must not add to the
		// result.
		if (bomEntrys.isEmpty()) {
			return Collections.EMPTY_LIST;
		}
		List<DynamicObject> rtv = new ArrayList<>(bomEntrys.size());
		for (DynamicObject entry : bomEntrys) {
			// 1-计算是否在明细生效
			final Date entryValidDate = entry.getDate("entryvaliddate");
			final Date entryInvalidDate = entry.getDate("entryinvaliddate");

			// Both bounds are inclusive: an entry is kept when entryvaliddate <= bizTime <=
			// entryinvaliddate.
			if (bizTime.compareTo(entryValidDate) < 0) {
				continue;
			}

			if (bizTime.compareTo(entryInvalidDate) > 0) {
				continue;
			}

			rtv.add(entry);

			// 明细用量
			DynamicObject entryMaterial = entry.getDynamicObject("entrymaterial");
			BigDecimal entryQtyNumerator = entry.getBigDecimal("entryqtynumerator");
			BigDecimal entryQtyDenominator = entry.getBigDecimal("entryqtydenominator");
			// Usage rate is numerator divided by denominator at 10 decimal places, rounded
			// HALF_UP; for example 1 / 3 gives 0.3333333333. A zero denominator makes divide throw
			// ArithmeticException.
			BigDecimal entryUsageRate = entryQtyNumerator.divide(entryQtyDenominator, 10, RoundingMode.HALF_UP);
			// Keyed by the material's primary key, so if two effective entries share a material,
			// the later entry's rate replaces the earlier one.
			materialUsageMap.put((Long) entryMaterial.getPkValue(), entryUsageRate);
		}

		return rtv;
	}
}
