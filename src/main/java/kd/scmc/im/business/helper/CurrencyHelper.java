/*
 * Finds the accounting system whose base accounting org is the given org. It returns that system's
 * base currency id and exchange-rate table id in a two-entry map.
 */
package kd.scmc.im.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 币别帮助类
 */
public class CurrencyHelper {

	/**
	 * 组织的本位币（baseCurrencyID）及汇率表（exchangeRateTableID），取组织的主核算体系；没有时返回 null
	 */
	public static Map<String, Long> getCurrencyAndExRateTableCache(Long orgId) {
		DynamicObject acctSys = QueryServiceHelper.queryOne("bd_accountingsys_base", "basecurrency,exratetable",
				new QFilter("baseacctorg", "=", orgId).toArray());
		// When no accounting system matches, null is returned rather than an empty map, so callers
		// must check for null.
		if (acctSys == null) {
			return null;
		}
		Map<String, Long> map = new HashMap<>(2);
		map.put("baseCurrencyID", acctSys.getLong("basecurrency"));
		map.put("exchangeRateTableID", acctSys.getLong("exratetable"));
		return map;
	}
}
