/*
 * Computes untaxed line amounts for an entry list, where amount is quantity times price rounded
 * half-up to the currency's amount precision. A reverse pass derives the price from an entered
 * amount. Both precisions start at 10 places and change only when initPrecision finds a currency
 * object, so initPrecision should run before calByQty or reCalFieldsByInputAmount. All reads and
 * writes go through the abstract getValue and setValue, which subclasses bind to a data package or
 * a view model.
 */
package kd.scmc.im.business.algorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 无税算法基类：金额 = 数量 × 单价，按币别的金额、单价精度舍入。<br>
 * 子类决定数据从哪里读、写到哪里（单据数据包或界面模型）。
 */
public abstract class AbstractSimpleAlgorithm {

	/** 没有币别时的精度 */
	private static final int DEFAULT_PRECISION = 10;

	protected int amtPrecision = DEFAULT_PRECISION;

	protected int pricePrecision = DEFAULT_PRECISION;

	/**
	 * 按结算币别（settlecurrency）初始化精度
	 */
	protected void initPrecision() {
		initPrecision("settlecurrency");
	}

	/**
	 * 按指定的币别字段初始化精度
	 */
	protected void initPrecision(String currencyKey) {
		// A missing currency leaves the current precisions as they are, so they stay at 10 unless
		// an earlier call changed them.
		DynamicObject currency = (DynamicObject) getValue(currencyKey);
		if (currency != null) {
			amtPrecision = currency.getInt("amtprecision");
			pricePrecision = currency.getInt("priceprecision");
		}
	}

	/**
	 * 按数量、单价计算金额
	 */
	protected void calByQty(int row) {
		BigDecimal amount = getDecimal("qty", row).multiply(getDecimal("price", row));
		setValue("amount", amount.setScale(amtPrecision, RoundingMode.HALF_UP), row);
	}

	/**
	 * 按录入的金额反算单价；数量为零的行只按精度舍入金额
	 */
	protected void reCalFieldsByInputAmount() {
		int entrySize = getEntrySize();
		for (int row = 0; row < entrySize; row++) {
			BigDecimal qty = getDecimal("qty", row);
			// The amount is rounded and stored before the division so that price agrees with the
			// stored amount. For example, 10.005 at precision 2 becomes 10.01, and quantity 3 then
			// gives price 3.34 at precision 2.
			BigDecimal amount = getDecimal("amount", row).setScale(amtPrecision, RoundingMode.HALF_UP);
			setValue("amount", amount, row);
			if (qty.compareTo(BigDecimal.ZERO) != 0) {
				setValue("price", amount.divide(qty, pricePrecision, RoundingMode.HALF_UP), row);
			}
		}
	}

	/**
	 * Null values count as zero, so an empty quantity gives amount 0 rather than throwing.
	 */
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
