/*
 * Checks a decimal value against the integer digits its field allows, which is the 23-digit total
 * minus the field's scale. findDecimalProp resolves the key on the header or the entries,
 * showBigDecimalErrorTip only logs a warning, and getBigDecimalErrorTip returns a localized
 * message with a 1-based row number.
 */
package kd.scmc.im.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.DecimalProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 数值字段校验
 */
public class BigDecimalUtils {

	private static final Log log = LogFactory.getLog(BigDecimalUtils.class);

	/** 数值字段的总位数 */
	private static final int PRECISION = 23;

	private BigDecimalUtils() {
	}

	/**
	 * 数值超出字段范围（整数位数 = 总位数 - 小数位数）时提示，不阻止赋值
	 */
	public static void showBigDecimalErrorTip(IDataModel model, BigDecimal value, String key) {
		// The lookup runs before the null check, so model must be non-null even when value is
		// null.
		DecimalProp prop = findDecimalProp(model.getDataEntityType(), key);
		if (value == null || prop == null) {
			return;
		}
		// Counts the integer digits of the truncated absolute value, so 12345.67 gives 5. With
		// scale 10 the limit is 13 digits, so 14 digits trip the check, while values below 1 in
		// magnitude are never flagged.
		int intDigits = value.setScale(0, BigDecimal.ROUND_DOWN).abs().toPlainString().length();
		if (value.abs().compareTo(BigDecimal.ONE) >= 0 && intDigits > PRECISION - prop.getScale()) {
			log.warn(key + " 的值 " + value.toPlainString() + " 超出范围");
		}
	}

	/**
	 * 数值超出字段范围时返回提示信息，未超出时返回 null
	 */
	public static String getBigDecimalErrorTip(IDataModel model, BigDecimal value, String key, int row) {
		DecimalProp prop = findDecimalProp(model.getDataEntityType(), key);
		if (value == null || prop == null) {
			return null;
		}
		int intDigits = value.setScale(0, BigDecimal.ROUND_DOWN).abs().toPlainString().length();
		if (value.abs().compareTo(BigDecimal.ONE) >= 0 && intDigits > PRECISION - prop.getScale()) {
			return ResManager.loadKDString("第%1$s行%2$s的值%3$s超出范围。", "BigDecimalUtils_0", "scmc-im-business",
					row + 1, key, value.toPlainString());
		}
		return null;
	}

	private static DecimalProp findDecimalProp(MainEntityType type, String key) {
		IDataEntityProperty prop = type.getProperty(key);
		for (EntityType entry : type.getAllEntities().values()) {
			// Once the header property is found it is kept; otherwise the first entity in
			// getAllEntities order that defines the key wins, and a match that is not a decimal
			// yields null.
			prop = prop == null ? entry.getProperty(key) : prop;
		}
		return prop instanceof DecimalProp ? (DecimalProp) prop : null;
	}
}
