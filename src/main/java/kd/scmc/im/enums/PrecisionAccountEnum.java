/*
 * Maps a unit's stored precision-handling code (1, 2 or 3) to the matching BigDecimal
 * rounding-mode constant.
 */
package kd.scmc.im.enums;

import java.math.BigDecimal;

/**
 * 计量单位精度处理方式（计量单位 precisionaccount）
 */
public enum PrecisionAccountEnum {
	/** 四舍五入 */
	ROUND_HALF_UP(1, BigDecimal.ROUND_HALF_UP),
	/** 舍位 */
	ROUND_DOWN(2, BigDecimal.ROUND_DOWN),
	/** 进位 */
	ROUND_UP(3, BigDecimal.ROUND_UP);

	private final int value;
	private final int roundingMode;

	PrecisionAccountEnum(int value, int roundingMode) {
		this.value = value;
		this.roundingMode = roundingMode;
	}

	/**
	 * 精度处理方式对应的 BigDecimal 舍入模式，未知的方式按四舍五入
	 */
	public static int getEnumByVal(int precisionAccount) {
		// Scans the three constants in order, so 3 returns BigDecimal.ROUND_UP, while 0 or any
		// code outside 1..3 falls through to half-up.
		for (PrecisionAccountEnum e : values()) {
			if (e.value == precisionAccount) {
				return e.roundingMode;
			}
		}
		return BigDecimal.ROUND_HALF_UP;
	}
}
