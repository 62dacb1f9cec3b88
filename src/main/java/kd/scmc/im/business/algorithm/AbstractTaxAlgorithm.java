/*
 * Computes taxed line values for an entry list: price, tax-inclusive price, discount, amount, tax,
 * total, their local-currency equivalents and actual unit prices. The entry points calByQty,
 * calByAmount and calByAmountAndTax each derive the fields the user did not type from the one they
 * changed. All three then call calEntryAmountFiledsValue, which rebuilds totals, local amounts and
 * actual prices. calByEntryChange and calByChange choose the entry point from the changed field
 * name. The precision fields are shared state that initPrecision must set before any calculation,
 * and data access goes through the abstract getValue and setValue.
 */
package kd.scmc.im.business.algorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.common.enums.ExchangeTypeEnum;
import kd.scmc.im.consts.BigDecimalConstants;
import kd.scmc.im.enums.DiscountTypeEnum;

/**
 * 含税算法基类：单价、含税单价、折扣、金额、税额、价税合计，按汇率及报价方式折算本位币，并计算实际单价。<br>
 * 原币金额按结算币别（settlecurrency）的精度舍入，本位币金额按本位币（currency）的精度舍入。<br>
 * 折扣额为含税口径：折扣率 = 含税单价 × 数量 × 折扣率%，单位折扣 = 单位折扣 × 数量 × (1 + 税率%)，折扣额方式保留录入值。<br>
 * 子类决定数据从哪里读、写到哪里（单据数据包或界面模型）。
 */
public abstract class AbstractTaxAlgorithm {

	/** 没有币别时的精度 */
	private static final int DEFAULT_PRECISION = 10;

	/**
	 * This precision is used for original-currency amounts and discounts.
	 */
	protected int amtPrecision = DEFAULT_PRECISION;

	protected int pricePrecision = DEFAULT_PRECISION;

	/**
	 * Only the local-currency conversion in toLocal uses this precision, which is read from the
	 * currency field.
	 */
	protected int curAmtPrecision = DEFAULT_PRECISION;

	/**
	 * 按结算币别、本位币初始化精度
	 */
	protected void initPrecision() {
		DynamicObject settleCurrency = (DynamicObject) getValue("settlecurrency");
		if (settleCurrency != null) {
			amtPrecision = settleCurrency.getInt("amtprecision");
			pricePrecision = settleCurrency.getInt("priceprecision");
		}
		DynamicObject currency = (DynamicObject) getValue("currency");
		if (currency != null) {
			curAmtPrecision = currency.getInt("amtprecision");
		}
	}

	/**
	 * 按数量、单价（含税时按含税单价）计算
	 */
	protected void calByQty(int row) {
		BigDecimal qty = getDecimal("qty", row);
		// The stored rate is a percentage, and getTaxRate turns 13 into 0.13 before it is used as
		// a multiplier.
		BigDecimal taxRate = getTaxRate(row);
		BigDecimal price;
		BigDecimal priceAndTax;
		if (isTax()) {
			priceAndTax = getDecimal("priceandtax", row);
			// In tax-inclusive mode the entered tax-inclusive price drives the price: 113 at 13%
			// gives 113 / 1.13 = 100.
			price = priceAndTax.divide(BigDecimal.ONE.add(taxRate), pricePrecision, RoundingMode.HALF_UP);
			setValue("price", price, row);
		} else {
			price = getDecimal("price", row);
			priceAndTax = price.multiply(BigDecimal.ONE.add(taxRate)).setScale(pricePrecision, RoundingMode.HALF_UP);
			setValue("priceandtax", priceAndTax, row);
		}
		// The discount is always based on the tax-inclusive price, whichever mode is active, and
		// it is also written back to the row.
		BigDecimal discountAmount = calDiscountAmount(row, qty, priceAndTax, taxRate);
		BigDecimal amount;
		BigDecimal taxAmount;
		if (isTax()) {
			// The tax-inclusive total is gross value less discount, tax is split out of it, and
			// amount is the remainder, so amount plus tax equals the rounded total exactly. For
			// example, price and tax 113 with quantity 2 and no discount at 13% gives total
			// 226.00, tax 26.00 and amount 200.00.
			BigDecimal amountAndTax = priceAndTax.multiply(qty).subtract(discountAmount).setScale(amtPrecision, RoundingMode.HALF_UP);
			taxAmount = amountAndTax.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), amtPrecision, RoundingMode.HALF_UP);
			amount = amountAndTax.subtract(taxAmount);
		} else {
			// The discount carries tax, so tax is removed from it before it is taken off the net
			// value; tax is then computed on the rounded amount.
			BigDecimal netDiscount = discountAmount.divide(BigDecimal.ONE.add(taxRate), amtPrecision, RoundingMode.HALF_UP);
			amount = price.multiply(qty).subtract(netDiscount).setScale(amtPrecision, RoundingMode.HALF_UP);
			taxAmount = amount.multiply(taxRate).setScale(amtPrecision, RoundingMode.HALF_UP);
		}
		setValue("amount", amount, row);
		setValue("taxamount", taxAmount, row);
		// This call must come after amount and tax are written, because it reads them back from
		// the row.
		calEntryAmountFiledsValue(row);
	}

	/**
	 * 按金额反算单价、含税单价，再计算税额及其他金额
	 */
	protected void calByAmount(int row) {
		BigDecimal qty = getDecimal("qty", row);
		BigDecimal taxRate = getTaxRate(row);
		BigDecimal amount = getDecimal("amount", row);
		// With zero quantity no unit price can be derived, so price, tax-inclusive price and
		// discount keep their values and only tax and totals are refreshed.
		if (qty.compareTo(BigDecimal.ZERO) != 0) {
			BigDecimal netDiscount = getDecimal("discountamount", row).divide(BigDecimal.ONE.add(taxRate), DEFAULT_PRECISION, RoundingMode.HALF_UP);
			// The discountrate field is passed as the unit-discount argument; calPriceByTotal uses
			// only the argument that matches the row's discount type.
			BigDecimal price = calPriceByTotal(row, qty, amount, netDiscount, getDecimal("discountrate", row));
			setValue("price", price, row);
			BigDecimal priceAndTax = price.multiply(BigDecimal.ONE.add(taxRate)).setScale(pricePrecision, RoundingMode.HALF_UP);
			setValue("priceandtax", priceAndTax, row);
			calDiscountAmount(row, qty, priceAndTax, taxRate);
		}
		// Tax is taken on the entered amount in both tax modes.
		setValue("taxamount", amount.multiply(taxRate).setScale(amtPrecision, RoundingMode.HALF_UP), row);
		calEntryAmountFiledsValue(row);
	}

	/**
	 * 按价税合计反算含税单价、单价，拆分税额与金额，再计算其他金额
	 */
	protected void calByAmountAndTax(int row) {
		BigDecimal qty = getDecimal("qty", row);
		BigDecimal taxRate = getTaxRate(row);
		BigDecimal amountAndTax = getDecimal("amountandtax", row);
		if (qty.compareTo(BigDecimal.ZERO) != 0) {
			// For the unit-discount type, the per-unit discount is grossed up by the tax rate to
			// match the tax-inclusive total being divided.
			BigDecimal unitDiscount = getDecimal("discountrate", row).multiply(BigDecimal.ONE.add(taxRate));
			BigDecimal priceAndTax = calPriceByTotal(row, qty, amountAndTax, getDecimal("discountamount", row), unitDiscount);
			setValue("priceandtax", priceAndTax, row);
			setValue("price", priceAndTax.divide(BigDecimal.ONE.add(taxRate), pricePrecision, RoundingMode.HALF_UP), row);
			calDiscountAmount(row, qty, priceAndTax, taxRate);
		}
		// The entered total is split so that tax plus amount equals it exactly: 113.00 at 13%
		// gives tax 13.00 and amount 100.00.
		BigDecimal taxAmount = amountAndTax.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), amtPrecision, RoundingMode.HALF_UP);
		setValue("taxamount", taxAmount, row);
		setValue("amount", amountAndTax.subtract(taxAmount), row);
		calEntryAmountFiledsValue(row);
	}

	/**
	 * 由金额、税额计算价税合计、本位币金额及实际单价
	 */
	protected void calEntryAmountFiledsValue(int row) {
		BigDecimal qty = getDecimal("qty", row);
		BigDecimal amount = getDecimal("amount", row);
		BigDecimal taxAmount = getDecimal("taxamount", row);
		// The total is rebuilt from amount plus tax and overwrites any entered total, so every
		// entry point ends with consistent totals.
		BigDecimal amountAndTax = amount.add(taxAmount);
		setValue("amountandtax", amountAndTax, row);
		// Amount and tax are converted separately and then summed, so the local total can differ
		// by one rounding unit from converting the original total directly.
		BigDecimal curAmount = toLocal(amount);
		BigDecimal curTaxAmount = toLocal(taxAmount);
		setValue("curamount", curAmount, row);
		setValue("curtaxamount", curTaxAmount, row);
		setValue("curamountandtax", curAmount.add(curTaxAmount), row);
		// Actual prices divide the post-discount values, so they reflect the discount; with zero
		// quantity the list prices are copied instead.
		if (qty.compareTo(BigDecimal.ZERO) != 0) {
			setValue("actualprice", amount.divide(qty, pricePrecision, RoundingMode.HALF_UP), row);
			setValue("actualtaxprice", amountAndTax.divide(qty, pricePrecision, RoundingMode.HALF_UP), row);
		} else {
			setValue("actualprice", getDecimal("price", row), row);
			setValue("actualtaxprice", getDecimal("priceandtax", row), row);
		}
	}

	/**
	 * 分录字段变化时重新计算该行；字段不参与计算时返回 false
	 */
	protected boolean calByEntryChange(String fieldName, int row) {
		switch (fieldName) {
		case "taxrateid":
			// Choosing a tax-rate record copies its rate into taxrate, using zero when the choice
			// is cleared, and then recalculates from quantity.
			DynamicObject taxRate = (DynamicObject) getValue("taxrateid", row);
			setValue("taxrate", taxRate == null ? BigDecimal.ZERO : taxRate.getBigDecimal("taxrate"), row);
			calByQty(row);
			return true;
		case "qty":
		case "price":
		case "priceandtax":
		case "taxrate":
		case "discounttype":
		case "discountrate":
		case "discountamount":
			calByQty(row);
			return true;
		case "amount":
			calByAmount(row);
			return true;
		case "amountandtax":
			calByAmountAndTax(row);
			return true;
		// A manually edited tax amount is kept, and only totals, local amounts and actual prices
		// follow it.
		case "taxamount":
			calEntryAmountFiledsValue(row);
			return true;
		default:
			return false;
		}
	}

	/**
	 * 表头字段变化时重新计算所有行；字段不参与计算时返回 false
	 */
	protected boolean calByChange(String fieldName) {
		int entrySize = getEntrySize();
		switch (fieldName) {
		// Rate and quotation changes affect only local-currency values, so rows are not repriced.
		case "exchangerate":
		case "quotation":
			for (int row = 0; row < entrySize; row++) {
				calEntryAmountFiledsValue(row);
			}
			return true;
		case "settlecurrency":
		case "currency":
			// Precision is reloaded before repricing so that every row is rounded to the new
			// currency's places.
			initPrecision();
			for (int row = 0; row < entrySize; row++) {
				calByQty(row);
			}
			return true;
		case "istax":
			for (int row = 0; row < entrySize; row++) {
				calByQty(row);
			}
			return true;
		default:
			return false;
		}
	}

	/**
	 * 按折扣方式计算并写入折扣额（含税口径），返回折扣额
	 */
	private BigDecimal calDiscountAmount(int row, BigDecimal qty, BigDecimal priceAndTax, BigDecimal taxRate) {
		DiscountTypeEnum discountType = DiscountTypeEnum.get((String) getValue("discounttype", row));
		BigDecimal discountRate = getDecimal("discountrate", row);
		BigDecimal discountAmount;
		if (discountType == DiscountTypeEnum.DISRATE) {
			// Rate discount example: 10% of tax-inclusive price 113 times quantity 2 gives 22.60.
			discountAmount = priceAndTax.multiply(qty).multiply(toFraction(discountRate));
		} else if (discountType == DiscountTypeEnum.UNITDIS) {
			// A unit discount is grossed up by tax: 5 per unit with quantity 2 at 13% gives 11.30.
			discountAmount = discountRate.multiply(qty).multiply(BigDecimal.ONE.add(taxRate));
		} else if (discountType == DiscountTypeEnum.DISAMT) {
			discountAmount = getDecimal("discountamount", row);
		} else {
			// A missing or unrecognised discount type gives zero discount.
			discountAmount = BigDecimal.ZERO;
		}
		discountAmount = discountAmount.setScale(amtPrecision, RoundingMode.HALF_UP);
		setValue("discountamount", discountAmount, row);
		return discountAmount;
	}

	/**
	 * 由折扣后的合计反算折扣前单价：折扣率 合计 ÷ (数量 × (1 - 折扣率%))，单位折扣 合计 ÷ 数量 + 单位折扣，折扣额 (合计 + 折扣额) ÷ 数量
	 */
	private BigDecimal calPriceByTotal(int row, BigDecimal qty, BigDecimal total, BigDecimal discountAmount, BigDecimal unitDiscount) {
		DiscountTypeEnum discountType = DiscountTypeEnum.get((String) getValue("discounttype", row));
		if (discountType == DiscountTypeEnum.DISRATE) {
			BigDecimal rest = BigDecimal.ONE.subtract(toFraction(getDecimal("discountrate", row)));
			// A 100% discount leaves nothing to divide by, so the price becomes zero. Otherwise
			// total 90 with quantity 1 at 10% gives 90 / 0.9 = 100.
			return rest.signum() == 0 ? BigDecimal.ZERO : total.divide(qty.multiply(rest), pricePrecision, RoundingMode.HALF_UP);
		} else if (discountType == DiscountTypeEnum.UNITDIS) {
			// The division keeps 10 places before the unit discount is added, so rounding to price
			// precision happens only once, at the end.
			return total.divide(qty, DEFAULT_PRECISION, RoundingMode.HALF_UP).add(unitDiscount).setScale(pricePrecision, RoundingMode.HALF_UP);
		} else if (discountType == DiscountTypeEnum.DISAMT) {
			return total.add(discountAmount).divide(qty, pricePrecision, RoundingMode.HALF_UP);
		}
		return total.divide(qty, pricePrecision, RoundingMode.HALF_UP);
	}

	/**
	 * 原币金额折算本位币：直接报价乘汇率，间接报价除以汇率；没有汇率时按 1
	 */
	private BigDecimal toLocal(BigDecimal value) {
		BigDecimal exchangeRate = (BigDecimal) getValue("exchangerate");
		if (exchangeRate == null) {
			exchangeRate = BigDecimal.ONE;
		}
		// Indirect quotation divides, so 700 at rate 7 gives 100, and a zero rate yields zero
		// instead of a division error. Direct quotation multiplies, so 100 at rate 7 gives 700.
		if (ExchangeTypeEnum.isIndirectRate((String) getValue("quotation"))) {
			return exchangeRate.signum() == 0 ? BigDecimal.ZERO : value.divide(exchangeRate, curAmtPrecision, RoundingMode.HALF_UP);
		}
		return value.multiply(exchangeRate).setScale(curAmtPrecision, RoundingMode.HALF_UP);
	}

	private boolean isTax() {
		Object isTax = getValue("istax");
		// A missing istax value counts as untaxed.
		return isTax != null && (Boolean) isTax;
	}

	private BigDecimal getTaxRate(int row) {
		return toFraction(getDecimal("taxrate", row));
	}

	/**
	 * 百分比转小数，多保留两位小数：13 为 0.13
	 */
	private static BigDecimal toFraction(BigDecimal percent) {
		// The scale grows by two so no digits are lost: 13 gives 0.13 and 12.5 gives 0.125.
		return percent.divide(BigDecimalConstants.ONEHUNDRED, percent.scale() + 2, RoundingMode.HALF_UP);
	}

	private BigDecimal getDecimal(String key, int row) {
		BigDecimal value = (BigDecimal) getValue(key, row);
		return value == null ? BigDecimal.ZERO : value;
	}

	public abstract void setValue(String key, Object value);

	public abstract void setValue(String key, Object value, int row);

	public abstract Object getValue(String key);

	public abstract Object getValue(String key, int row);

	protected abstract int getEntrySize();

	protected abstract String getEntityName();
}
