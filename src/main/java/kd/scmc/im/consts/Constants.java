/*
 * Shared BigDecimal zero and one, which are the same instances as BigDecimal.ZERO and
 * BigDecimal.ONE.
 */
package kd.scmc.im.consts;

import java.math.BigDecimal;

/**
 * 通用常量
 */
public class Constants {

	private Constants() {
	}

	public static final BigDecimal ZERO = BigDecimal.ZERO;

	public static final BigDecimal ONE = BigDecimal.ONE;
}
