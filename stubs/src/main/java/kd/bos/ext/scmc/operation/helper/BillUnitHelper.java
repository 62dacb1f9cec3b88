// Stand-in for the platform's bill unit helper: unit rates from the material's bd_multimeasureunit rows.
package kd.bos.ext.scmc.operation.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class BillUnitHelper {
	/** The factor that turns a quantity in the first unit into one in the second; cached by "material_from_to". */
	public static BigDecimal getUnitRateConv(Long materialId, Long fromUnitId, Long toUnitId, Map<String, String> cache) {
		if (fromUnitId.equals(toUnitId)) {
			return BigDecimal.ONE;
		}
		String key = materialId + "_" + fromUnitId + "_" + toUnitId;
		String cached = cache.get(key);
		if (cached != null) {
			return new BigDecimal(cached);
		}
		DynamicObject conv = BaseDataServiceHelper.getMUConv(materialId, fromUnitId, toUnitId);
		if (conv == null) {
			throw new IllegalArgumentException("no conversion of material " + materialId + " from unit " + fromUnitId + " to " + toUnitId);
		}
		BigDecimal rate = conv.getBigDecimal("numerator").divide(conv.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP);
		cache.put(key, rate.toPlainString());
		return rate;
	}
}
