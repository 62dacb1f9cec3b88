// Stand-in for another app's discount types (the discounttype combo values): rate, unit discount, fixed discount amount.
package kd.mpscmm.msbd.common.enums;

public enum DiscountTypeEnum {
	DISRATE("A"), UNITDIS("B"), FIXEDDIS("C");

	private final String value;

	DiscountTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
