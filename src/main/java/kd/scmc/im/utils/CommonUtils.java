/*
 * Provides null and emptiness checks, a quantity range guard that throws KDBizException, and
 * formatting of ErrorCode messages with positional arguments.
 */
package kd.scmc.im.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 通用工具
 */
public class CommonUtils {

	private CommonUtils() {
	}

	/**
	 * 为空：null、空集合或空 Map
	 */
	public static boolean isNull(Object obj) {
		if (obj == null) {
			return true;
		}
		if (obj instanceof Map) {
			return ((Map<?, ?>) obj).isEmpty();
		}
		if (obj instanceof Collection) {
			return ((Collection<?>) obj).isEmpty();
		}
		// Any other type, such as a String or an array, counts as present.
		return false;
	}

	public static boolean mapIsEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	/** 数量字段整数位的上限：23 位，其中 10 位小数 */
	private static final BigDecimal QTY_LIMIT = BigDecimal.TEN.pow(13);

	/**
	 * 数量超出字段范围时报错
	 */
	public static void showQtyErrorTip(BigDecimal qty) {
		// Absolute values from 10^13 up fail, so 9999999999999 passes and -10000000000000 throws.
		if (qty != null && qty.abs().compareTo(QTY_LIMIT) >= 0) {
			throw new KDBizException("数量 " + qty.toPlainString() + " 超出范围。");
		}
	}

	/**
	 * 错误码的提示信息，有参数时按参数格式化
	 */
	public static String getCodeErrorMessage(ErrorCode errorCode, Object... args) {
		String message = errorCode.getMessage();
		// Without arguments the raw message is returned unparsed; with arguments, placeholders
		// such as NO_INVSCHEME's %1$s and %2$s take them in order.
		return args == null || args.length == 0 ? message : String.format(message, args);
	}
}
