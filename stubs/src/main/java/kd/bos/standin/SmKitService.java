// Stand-in for the sales app's kit service: expands a kit parent's base quantity into its children's from sm_kitstructure rows.
package kd.bos.standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class SmKitService {
	private SmKitService() {
	}

	/**
	 * For each parent (billEntity, billId, billEntryId, baseQty): by parent entry id, status "FAIL" when the bill has no kit
	 * structure for it, else "SUCCESS" and the children by child entry id with baseQty = parent baseQty * kitQty / parentQty,
	 * kitQty, parentQty and storageOut; as JSON.
	 */
	public static String expandKitStructure(List<Map<String, Object>> parents) {
		Map<Long, Map<String, Object>> result = new HashMap<>();
		for (Map<String, Object> parent : parents) {
			Long entryId = ((Number) parent.get("billEntryId")).longValue();
			QFilter filter = new QFilter("billentity", "=", parent.get("billEntity")).and("billid", "=", parent.get("billId"))
					.and("parententryid", "=", entryId);
			DynamicObjectCollection rows = QueryServiceHelper.query("sm_kitstructure", "childentryid,parentqty,kitqty,storageout",
					filter.toArray());
			Map<String, Object> kit = new HashMap<>();
			kit.put("status", rows.isEmpty() ? "FAIL" : "SUCCESS");
			Map<String, Map<String, Object>> children = new HashMap<>();
			for (DynamicObject row : rows) {
				Map<String, Object> child = new HashMap<>();
				BigDecimal baseQty = (BigDecimal) parent.get("baseQty");
				child.put("baseQty", baseQty.multiply(row.getBigDecimal("kitqty")).divide(row.getBigDecimal("parentqty"), 10, RoundingMode.HALF_UP));
				child.put("kitQty", row.getBigDecimal("kitqty"));
				child.put("parentQty", row.getBigDecimal("parentqty"));
				child.put("storageOut", row.getBoolean("storageout"));
				children.put(String.valueOf(row.getLong("childentryid")), child);
			}
			kit.put("child", children);
			result.put(entryId, kit);
		}
		return JSON.toJSONString(result);
	}
}
