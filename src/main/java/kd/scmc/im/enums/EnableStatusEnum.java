/*
 * Holds the enable-status code, where ENABLE stores "1" as its value.
 */
package kd.scmc.im.enums;

/**
 * 使用状态
 */
public enum EnableStatusEnum {
	/** 可用 */
	ENABLE("1");

	private final String value;

	EnableStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
