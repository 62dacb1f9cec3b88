// Stand-in for the base-data app's shelf-life calculation directions (codes as the stored combo values, chosen here).
package kd.bd.sbd.enums;

public enum CalDirectionEnum {
	CALBOTH("1"), CALENDDATE("2"), CALSTARTDATE("3"), CALNONE("4");

	private final String value;

	CalDirectionEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
