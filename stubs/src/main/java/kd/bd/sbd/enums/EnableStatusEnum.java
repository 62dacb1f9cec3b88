// Stand-in for the base-data app's enable-status enum (codes as the stored combo values).
package kd.bd.sbd.enums;

public enum EnableStatusEnum {
	ENABLE("1");

	private final String value;

	EnableStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
