/*
 * Holds the invalid-flag code, where NO carries "0".
 */
package kd.scmc.im.enums;

/**
 * 是否失效
 */
public enum InvalidEnum {
	/** 未失效 */
	NO("0");

	private final String value;

	InvalidEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
