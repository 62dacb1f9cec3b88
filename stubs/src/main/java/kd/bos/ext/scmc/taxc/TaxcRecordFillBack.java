// Stand-in for the tax app's fill-back of a bill: the per-row figures (by row position) the tax service writes back to the bill.
package kd.bos.ext.scmc.taxc;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;

public class TaxcRecordFillBack {
	private final Map<String, TreeMap<Integer, ?>> values = new HashMap<>();

	/** The figures set under a name ("taxamount", "intercostamt" ...), by row position; null if none were set. */
	public TreeMap<Integer, ?> get(String name) {
		return values.get(name);
	}

	public void setTaxAmount(TreeMap<Integer, BigDecimal> map) {
		values.put("taxamount", map);
	}

	public void setTaxRateId(TreeMap<Integer, DynamicObject> map) {
		values.put("taxrateid", map);
	}

	public void setTaxRate(TreeMap<Integer, BigDecimal> map) {
		values.put("taxrate", map);
	}

	public void setCurTaxAmount(TreeMap<Integer, BigDecimal> map) {
		values.put("curtaxamount", map);
	}

	public void setDiscountAmount(TreeMap<Integer, BigDecimal> map) {
		values.put("discountamount", map);
	}

	public void setAmountAndTax(TreeMap<Integer, BigDecimal> map) {
		values.put("amountandtax", map);
	}

	public void setCurAmountAndTax(TreeMap<Integer, BigDecimal> map) {
		values.put("curamountandtax", map);
	}

	public void setPriceAndTax(TreeMap<Integer, BigDecimal> map) {
		values.put("priceandtax", map);
	}

	public void setActualPrice(TreeMap<Integer, BigDecimal> map) {
		values.put("actualprice", map);
	}

	public void setActualTaxPrice(TreeMap<Integer, BigDecimal> map) {
		values.put("actualtaxprice", map);
	}

	public void setInterCostAmt(TreeMap<Integer, BigDecimal> map) {
		values.put("intercostamt", map);
	}
}
