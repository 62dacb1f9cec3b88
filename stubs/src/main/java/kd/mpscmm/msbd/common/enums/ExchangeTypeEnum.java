// Stand-in for another app's exchange-rate quotation: "0" direct (local = foreign × rate), "1" indirect (local = foreign ÷ rate).
package kd.mpscmm.msbd.common.enums;

public enum ExchangeTypeEnum {
	DIRECT("0"), INDIRECT("1");

	private final String value;

	ExchangeTypeEnum(String value) {
		this.value = value;
	}

	public static boolean isIndirectRate(String quotation) {
		return INDIRECT.value.equals(quotation);
	}
}
