// Stand-in for another app's price and amount algorithm: an entry row's amounts from its quantity and prices.
package kd.mpscmm.msbd.algorithm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;

public class AlgorithmHelper {
	/** Whether the entry carries a quantity with a price and an amount. */
	public static boolean isSupport(String formId, String entry) {
		EntityType type = EntityMetadataCache.getDataEntityType(formId).getAllEntities().get(entry);
		return type != null && type.getProperty("qty") != null && type.getProperty("price") != null
				&& type.getProperty("amount") != null;
	}

	/** After a change of the quantity: amount = qty × price, amountandtax = qty × priceandtax (2 decimals), where present. */
	public static Map<String, Object> entryCalculate(String formId, DynamicObject row, String changedField) {
		Map<String, Object> changed = new HashMap<>();
		BigDecimal qty = row.getBigDecimal(changedField);
		if (qty == null) {
			return changed;
		}
		for (String[] pair : new String[][] { { "price", "amount" }, { "priceandtax", "amountandtax" } }) {
			if (row.containsProperty(pair[0]) && row.containsProperty(pair[1]) && row.getBigDecimal(pair[0]) != null) {
				changed.put(pair[1], qty.multiply(row.getBigDecimal(pair[0])).setScale(2, RoundingMode.HALF_UP));
			}
		}
		return changed;
	}
}
