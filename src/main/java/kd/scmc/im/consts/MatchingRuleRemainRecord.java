/*
 * Tracks, for each balance row id, the quantity still left after matching; the map can be changed
 * in place or replaced as a whole through the setter.
 */
package kd.scmc.im.consts;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 匹配规则出库：库存行（余额id）匹配后的剩余数量，存于页面缓存
 */
public class MatchingRuleRemainRecord {

	private Map<Long, BigDecimal> remainRecordQtyMap = new HashMap<>();

	public Map<Long, BigDecimal> getRemainRecordQtyMap() {
		return remainRecordQtyMap;
	}

	public void setRemainRecordQtyMap(Map<Long, BigDecimal> remainRecordQtyMap) {
		this.remainRecordQtyMap = remainRecordQtyMap;
	}
}
