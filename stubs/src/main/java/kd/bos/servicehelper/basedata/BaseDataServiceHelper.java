// Stand-in for the platform's base data service: the sharing filter of base data by org (a row belongs to its create org); unit conversions from bd_multimeasureunit rows; exchange rates from bd_exrate rows.
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
	/** Rows of the entity the orgs may use: those created by one of them. The flag (shared rows) has no rows to add here. */
	public static QFilter getBaseDataFilter(String entityName, List<Long> orgIds, boolean includeShared) {
		// The entity name is ignored. The platform builds this filter from the entity's control
		// strategy, so there rows assigned to the orgs from another create org also pass.
		return new QFilter("createorg", "in", orgIds);
	}

	/** Audited rows of the entity the org may use: created by it, status C where the entity has a status. */
	public static QFilter getBaseDataFilter(String entityName, Long orgId) {
		QFilter filter = getBaseDataFilterNoAudit(entityName, orgId);
		return kd.bos.standin.Meta.get(entityName).findProperty("status") == null ? filter : filter.and("status", "=", "C");
	}

	/** Rows of the entity the org may use, audited or not: those it created. */
	public static QFilter getBaseDataFilterNoAudit(String entityName, Long orgId) {
		// Only rows the org created pass here, while the platform's filter also lets through base
		// data assigned to the org.
		return new QFilter("createorg", "=", orgId);
	}

	/**
	 * The conversion of a material from one unit to another: a bd_multimeasureunit row (1 measureunitid =
	 * numerator / denominator desmuid) of the material, or the reverse row with numerator and denominator swapped; null if none.
	 */
	public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
		for (boolean reverse : new boolean[] {false, true}) {
			DynamicObject row = BusinessDataServiceHelper.loadSingle("bd_multimeasureunit", "numerator,denominator",
					new QFilter("materialid", "=", materialId).and("measureunitid", "=", reverse ? desUnitId : srcUnitId)
							.and("desmuid", "=", reverse ? srcUnitId : desUnitId).toArray());
			if (row != null) {
				DynamicObject conv = BusinessDataServiceHelper.newDynamicObject("bd_multimeasureunit");
				conv.set("numerator", row.get(reverse ? "denominator" : "numerator"));
				conv.set("denominator", row.get(reverse ? "numerator" : "denominator"));
				return conv;
			}
		}
		return null;
	}

	/** The latest bd_exrate row of the table and currency pair in effect on the date, or null. */
	private static DynamicObject exRateRow(Long srcCurrencyId, Long tgtCurrencyId, Long exRateTableId, java.util.Date date) {
		DynamicObject[] rows = BusinessDataServiceHelper.load("bd_exrate", "excval,indirectexrate,quotetype,effectdate",
				new QFilter("exctable", "=", exRateTableId).and("orgcur", "=", srcCurrencyId).and("cur", "=", tgtCurrencyId)
						.and("effectdate", "<=", date).toArray(), "effectdate desc");
		return rows.length == 0 ? null : rows[0];
	}

	/** The direct rate (1 source = rate target) in effect on the date; null if none. */
	public static java.math.BigDecimal getExchangeRate(Long exRateTableId, Long srcCurrencyId, Long tgtCurrencyId, java.util.Date date) {
		DynamicObject row = exRateRow(srcCurrencyId, tgtCurrencyId, exRateTableId, date);
		return row == null ? null : row.getBigDecimal("excval");
	}

	/** The rate of the given quotation (indirect: 1 target = rate source); null if none. */
	public static java.math.BigDecimal getExchangeRateByQuoteType(Long srcCurrencyId, Long tgtCurrencyId, Long exRateTableId,
			java.util.Date date, boolean indirect) {
		DynamicObject row = exRateRow(srcCurrencyId, tgtCurrencyId, exRateTableId, date);
		return row == null ? null : row.getBigDecimal(indirect ? "indirectexrate" : "excval");
	}

	/** The row's quotation ("quoteType": true when indirect) and its rate ("exchangeRate"); empty if none. */
	public static java.util.Map<String, Object> getExchangeRateMap(Long srcCurrencyId, Long tgtCurrencyId, Long exRateTableId, java.util.Date date) {
		java.util.Map<String, Object> map = new java.util.HashMap<>();
		DynamicObject row = exRateRow(srcCurrencyId, tgtCurrencyId, exRateTableId, date);
		if (row != null) {
			boolean indirect = "1".equals(row.getString("quotetype"));
			map.put("quoteType", indirect);
			map.put("exchangeRate", row.getBigDecimal(indirect ? "indirectexrate" : "excval"));
		}
		return map;
	}

	/** The control view of the base data entity: the org view schema of its bd_ctrlview row, or null. */
	public static DynamicObject getCtrlview(String entityName) {
		DynamicObject row = BusinessDataServiceHelper.loadSingle("bd_ctrlview", "ctrlview", new QFilter("entity", "=", entityName).toArray());
		return row == null ? null : row.getDynamicObject("ctrlview");
	}

	/** The orgs each data row of the entity was assigned to by its create org (bd_assigndata rows); fails without a create org. */
	public static kd.bos.entity.basedata.AssignQueryResponse assignQueryByData(List<Long> dataIds, String entityName, Long createOrgId, String appId) {
		java.util.Map<Long, List<Long>> data = new java.util.HashMap<>();
		if (createOrgId == null || createOrgId == 0L) {
			return new kd.bos.entity.basedata.AssignQueryResponse(false, data);
		}
		for (DynamicObject row : BusinessDataServiceHelper.load("bd_assigndata", "dataid,useorg", new QFilter("entity", "=", entityName)
				.and("dataid", "in", dataIds).and("createorg", "=", createOrgId).toArray())) {
			data.computeIfAbsent(row.getLong("dataid"), k -> new java.util.ArrayList<>()).add(row.getLong("useorg"));
		}
		return new kd.bos.entity.basedata.AssignQueryResponse(true, data);
	}
}
