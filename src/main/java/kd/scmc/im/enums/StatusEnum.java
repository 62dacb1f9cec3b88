/*
 * Maps bill states to the stored codes "A", "B" and "C" that getValue returns.
 */
package kd.scmc.im.enums;

/**
 * 单据状态
 */
public enum StatusEnum {
	/** 暂存 */
	SAVE("A"),
	/** 已提交 */
	SUBMIT("B"),
	/** 已审核 */
	AUDIT("C");

	private final String value;

	StatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
