/*
 * Holds the count-scheme default code, where ZERO carries "0" and getValue returns it for
 * comparison with stored values.
 */
package kd.scmc.im.enums;

/**
 * 盘点信息默认值（盘点方案 defaultvalue）
 */
public enum InvCountInfoDefultValueEnum {
	/** 盘点数量默认为0 */
	ZERO("0");

	private final String value;

	InvCountInfoDefultValueEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
