/*
 * Maps each entry row id to the balance rows it uses and the quantity taken from each; the HashMap
 * can be changed, so the owner adds to it in place.
 */
package kd.scmc.im.consts;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 匹配规则出库：分录行id对应占用的库存行（余额id）及数量，存于页面缓存
 */
public class MatchingRuleEntryUseQty {

	private Map<Long, Map<Long, BigDecimal>> entryUseQtyMap = new HashMap<>();

	public Map<Long, Map<Long, BigDecimal>> getEntryUseQtyMap() {
		return entryUseQtyMap;
	}

	public void setEntryUseQtyMap(Map<Long, Map<Long, BigDecimal>> entryUseQtyMap) {
		this.entryUseQtyMap = entryUseQtyMap;
	}
}
