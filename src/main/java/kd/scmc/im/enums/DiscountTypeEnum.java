/*
 * Maps the stored discounttype codes A, B and C, plus the text "NULL", to constants.
 */
package kd.scmc.im.enums;

/**
 * 折扣方式（discounttype）
 */
public enum DiscountTypeEnum {
	/** 折扣率(%) */
	DISRATE("A"),
	/** 单位折扣额 */
	UNITDIS("B"),
	/** 折扣额 */
	DISAMT("C"),
	/** 空 */
	NULL("NULL");

	private final String value;

	DiscountTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public static DiscountTypeEnum get(String value) {
		for (DiscountTypeEnum type : values()) {
			// Calling equals on the constant's own value means a null argument cannot throw and
			// instead falls through to return null.
			if (type.value.equals(value)) {
				return type;
			}
		}
		return null;
	}
}
