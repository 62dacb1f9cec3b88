// Stand-in for the base-data app's business category enum (codes chosen here).
package kd.bd.sbd.enums;

public enum BizCategoryEnum {
	BZ("1"), WW("2"), FY("3"), ZC("4"), VMI("5"), ZY("6"), FX("7"), JS("8"), ST("9");

	private final String value;

	BizCategoryEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
