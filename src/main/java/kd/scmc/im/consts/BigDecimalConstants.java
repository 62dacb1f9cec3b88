/*
 * Shared immutable BigDecimal values, so callers reuse one instance instead of building 1 and 100
 * each time.
 */
package kd.scmc.im.consts;

import java.math.BigDecimal;

/**
 * 常用数值常量
 */
public class BigDecimalConstants {

	private BigDecimalConstants() {
	}

	public static final BigDecimal ONE = BigDecimal.ONE;

	public static final BigDecimal ONEHUNDRED = new BigDecimal(100);
}
