// Stand-in for the base-data app's operator-group type enum (the inventory group code the product's own filters use).
package kd.bd.sbd.enums;

public enum OperatorGrpTypeEnum {
	INVENTORYGRP("KCZ");

	private final String value;

	OperatorGrpTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
