/*
 * Recalculates tax and amount fields on a bill's entry rows from tax records, then packages the
 * results for fill-back. processTaxAmounts sums each row's tax amount and tax rate from its tax
 * record sub-entries and writes them onto the row; for im_purinbill it also writes a deductible
 * tax total. It returns the row indexes whose tax rate reference must be cleared. calculateAmounts
 * then reads those row fields and derives local-currency tax, discount, totals and unit prices.
 * buildFillBack copies the resulting fields into row-indexed maps on a TaxcRecordFillBack, so the
 * three are called in that order and share state only through the bill's rows.
 */
package kd.scmc.im.business.taxc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.ext.scmc.taxc.TaxcRecordFillBack;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msbd.common.enums.DiscountTypeEnum;
import kd.mpscmm.msbd.common.enums.ExchangeTypeEnum;
import kd.scmc.im.consts.BigDecimalConstants;

/**
 * 根据税务记录回填单据分录的税额及相关金额
 * 
 */
public class ImAmountReCalculator {
	/**
	 * 按分录汇总税务记录中的税额、税率，回填到分录
	 * 
	 * @param bill 单据
	 * @param formKey 单据标识
	 * @param entryKey 分录标识
	 * @param taxRecordsGroupedByEntryId 税务记录  K-分录id  V-税务记录集合
	 * @return 需要清空税率的分录行号
	 */
	public static HashSet<Integer> processTaxAmounts(DynamicObject bill,String formKey, String entryKey, Map<Long, List<DynamicObject>> taxRecordsGroupedByEntryId) {
		HashSet<Integer> clearTaxRateFields = new HashSet<>(16);
		// Any of these inputs missing or an empty record map returns an empty set without touching
		// a row.
		if (bill == null || formKey==null || entryKey == null||taxRecordsGroupedByEntryId.isEmpty()) {
			return clearTaxRateFields;
		}

		// 获取分录集合
		DynamicObjectCollection billEntry = bill.getDynamicObjectCollection(entryKey);

		// A missing entry collection is treated as zero rows, so nothing is written.
		int rowCount = billEntry == null ? 0 : billEntry.size();
		
		// 遍历分录
		for(int index=0;index<rowCount;index++) {
			// 当前行
			DynamicObject entryRow = (DynamicObject) billEntry.get(index);
			// 当前行id
			Long entryId = entryRow.getLong("id");
			BigDecimal totalTaxAmount = null;
			BigDecimal totalTaxRate = null;
			BigDecimal totalDeductibleTaxAmount = null;
			DynamicObject taxRateId = null;
			// Counts the sub-entries with a jx or xx tax code across all records of this row; the
			// count decides whether taxrateid is set or the row is flagged for clearing.
			int i=0;
			// 该行关联的税务记录集合
			List<DynamicObject> entryTaxRecords = taxRecordsGroupedByEntryId.get(entryId);
			// Rows without records are skipped and keep their existing tax fields.
			if(entryTaxRecords==null||entryTaxRecords.isEmpty()){
				continue;
			}
			// Totals start at zero once records exist, so a row whose records hold no jx or xx
			// entries gets a tax amount and tax rate of 0 rather than its old values.
			totalTaxAmount = BigDecimal.ZERO;
			totalTaxRate = BigDecimal.ZERO;
			totalDeductibleTaxAmount = BigDecimal.ZERO;
			for(DynamicObject taxRecord:entryTaxRecords){
				DynamicObjectCollection taxEntryCollection  = taxRecord.getDynamicObjectCollection("tradingtaxrentry");
				// A record with no tax sub-entries adds nothing.
				if(taxEntryCollection.isEmpty()){
					continue;
				}
				// 得到所有记录
				for(DynamicObject taxEntry:taxEntryCollection){
					DynamicObject taxCode = taxEntry.getDynamicObject("taxcode");
					if(null == taxCode){
						continue;
					}
					// 只计算进项和销项
					if("jx".equals(taxCode.getString("taxcodeproperty")) || "xx".equals(taxCode.getString("taxcodeproperty"))){
						// 税额
						BigDecimal tax = taxEntry.getBigDecimal("tax") == null?BigDecimal.ZERO: taxEntry.getBigDecimal("tax");
						totalTaxAmount = totalTaxAmount.add(tax);
						// 税率
						BigDecimal taxRate= taxEntry.getBigDecimal("taxrate") == null?BigDecimal.ZERO: taxEntry.getBigDecimal("taxrate");
						// Rates are summed, not averaged: entries at 13 and 6 give a row rate of
						// 19 and i becomes 2, so the row index lands in the returned set.
						totalTaxRate = totalTaxRate.add(taxRate);
						// 取税率
						taxRateId = taxEntry.getDynamicObject("taxrateid");
						i++;
					}
					// Deductible tax is gathered for every sub-entry that has a tax code, whether
					// or not it is jx or xx.
					if("im_purinbill".equals(formKey)){
						BigDecimal deductibleTax = taxEntry.getBigDecimal("deductibletax") == null?BigDecimal.ZERO: taxEntry.getBigDecimal("deductibletax");
						String impactCost = taxCode.getString("impactcost1");
						// positive adds and negative subtracts; any other impactcost1 value leaves
						// the total unchanged.
						if("positive".equals(impactCost)){
							totalDeductibleTaxAmount = totalDeductibleTaxAmount.add(deductibleTax);
						}else if("negative".equals(impactCost)){
							totalDeductibleTaxAmount = totalDeductibleTaxAmount.subtract(deductibleTax);
						}
					}
				}
			}
			// 回填可抵扣税额
			if("im_purinbill".equals(formKey) && totalDeductibleTaxAmount!=null){
				entryRow.set("curdeductibleamt", totalDeductibleTaxAmount);
			}
			// 回填税额
			if(totalTaxAmount!=null){
				entryRow.set("taxamount", totalTaxAmount);
			}
			// 如果总的税率不为空，则回填税率
			if(totalTaxRate!=null){
				entryRow.set("taxrate", totalTaxRate);
			}
			// 如果取出来的税率对象大于一个，则需要清空税率，由用户去重新选择税率
			if(i>1){
				// The set holds zero-based row positions, not entry ids.
				clearTaxRateFields.add(index);
			}
			// 如果只有一个税率，则回填分录税率字段
			if(i==1 && taxRateId!=null){
				entryRow.set("taxrateid", taxRateId);
			}
		}
		return clearTaxRateFields;
	}
	
	
	/**
	 * 根据税额计算本位币税额、折扣额、价税合计、含税单价、实际单价等金额
	 */
	public static void calculateAmounts(DynamicObject bill,String formKey) {
		if (bill == null) {
			return;
		}
		// 获取分录集合
		DynamicObjectCollection colls = bill.getDynamicObjectCollection("billentry");
		if (colls == null || colls.isEmpty()) {
			return;
		}
		// 结算币别精度
		int settleCurrencyAmtPrecision = getCurrencyPrecision(bill,"settlecurrency", "amtprecision");
		// 结算币别单价精度
		int settleCurrencyPricePrecision = getCurrencyPrecision(bill,"settlecurrency", "priceprecision");
		// 本位币精度
		int currencyAmtPrecision = getCurrencyPrecision(bill,"currency", "amtprecision");
		// 从表头获取本位币汇率
		BigDecimal exChangeRate = bill.getBigDecimal("exchangerate") == null?BigDecimal.ONE:bill.getBigDecimal("exchangerate");
		// Indirect quotation divides by the rate, direct multiplies: tax 130 at rate 7 with
		// precision 2 gives 910.00 direct and 18.57 indirect.
		boolean isIndirectRate = ExchangeTypeEnum.isIndirectRate(bill.getString("quotation"));
		// 循环遍历分录行赋值逻辑，将含税金额和无税金额赋值
		for (DynamicObject entryRow : colls) {
			// 增值税金额
			BigDecimal taxAmount = entryRow.getBigDecimal("taxamount") == null ? BigDecimal.ZERO : entryRow.getBigDecimal("taxamount");
			BigDecimal curTaxAmount = null;
			// 增值税本位币金额
			if (isIndirectRate) {
				// A zero exchange rate under indirect quotation makes this division throw
				// ArithmeticException.
				curTaxAmount = taxAmount.divide(exChangeRate, currencyAmtPrecision, RoundingMode.HALF_UP);
			} else {
				curTaxAmount = taxAmount.multiply(exChangeRate).setScale(currencyAmtPrecision, RoundingMode.HALF_UP);
			}
			entryRow.set("curtaxamount", curTaxAmount);
			// 原币未税单价
			BigDecimal price = entryRow.getBigDecimal("price") ==null?BigDecimal.ZERO:  entryRow.getBigDecimal("price");
			// 原币数量
			BigDecimal qty = entryRow.getBigDecimal("qty") ==null?BigDecimal.ZERO:  entryRow.getBigDecimal("qty");
			// 税率
			BigDecimal taxRate = entryRow.getBigDecimal("taxrate") ==null?BigDecimal.ZERO:  entryRow.getBigDecimal("taxrate");
			// Converts the stored percentage to a fraction without losing digits: 13 at scale 0
			// becomes 0.13 at scale 2.
			taxRate = taxRate.divide(BigDecimalConstants.ONEHUNDRED, taxRate.scale() + 2, BigDecimal.ROUND_HALF_UP);
			// 折扣方式
			String discountType = entryRow.getString("discounttype");
			// 折扣率
			BigDecimal discountRate = entryRow.getBigDecimal("discountrate") ==null?BigDecimal.ZERO:  entryRow.getBigDecimal("discountrate");
			BigDecimal discountAmount = null;
			// 折扣率折扣
			if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
				discountRate = discountRate.divide(BigDecimalConstants.ONEHUNDRED, discountRate.scale() + 2, BigDecimal.ROUND_HALF_UP);
				// 折扣额：含税价*数量*折扣率
				discountAmount = price.multiply(BigDecimal.ONE.add(taxRate)).multiply(qty).multiply(discountRate).setScale(settleCurrencyAmtPrecision, RoundingMode.HALF_UP);
				// 单位折扣
			} else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
				// 折扣额：折扣率*数量*（1+税率）
				discountAmount = discountRate.multiply(qty).multiply(BigDecimal.ONE.add(taxRate)).setScale(settleCurrencyAmtPrecision, RoundingMode.HALF_UP);
				// 固定折扣额，保留原值
			} else if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {
				discountAmount = entryRow.getBigDecimal("discountamount");
			} else {
				discountAmount = BigDecimal.ZERO;
			}

			entryRow.set("discountamount", discountAmount);  // 赋折扣额
			// 价税合计,不含税金额+税额--并赋值
			BigDecimal amount = entryRow.getBigDecimal("amount")==null?BigDecimal.ZERO: entryRow.getBigDecimal("amount");
			// amount is read as stored and is not recalculated here.
			BigDecimal amountAndTax = amount.add(taxAmount);
			entryRow.set("amountandtax", amountAndTax);

			// 本位币价税合计,本位币不含税金额+本位币税额--并赋值
			BigDecimal curAmount = entryRow.getBigDecimal("curamount")==null?BigDecimal.ZERO:entryRow.getBigDecimal("curamount") ;
			BigDecimal curAmountAndTax = curAmount.add(curTaxAmount);
			entryRow.set("curamountandtax", curAmountAndTax);

			// 含税单价：(价税合计+折扣额)/数量
			BigDecimal priceAndTax;
			// A zero quantity yields a zero price-and-tax instead of a division by zero.
			if (BigDecimal.ZERO.compareTo(qty) != 0) {
				// Example: total 203.40 plus discount 22.60 over quantity 2 gives 113.00.
				priceAndTax = amountAndTax.add(discountAmount).divide(qty, settleCurrencyPricePrecision,RoundingMode.HALF_UP);

			} else {
				priceAndTax = BigDecimal.ZERO;
			}
			entryRow.set("priceandtax", priceAndTax);
			// 实际无税单价：金额/数量
			BigDecimal actualPrice;
			// 实际含税单价：价税合计/数量
			BigDecimal actualTaxPrice;
			// discountRate is the fraction under rate discount and the raw field value otherwise.
			// When it or the quantity is zero, the actual prices fall back to the unit price and
			// the price-and-tax.
			if (BigDecimal.ZERO.compareTo(discountRate ) != 0 && BigDecimal.ZERO.compareTo(qty) != 0) {
				actualPrice =amount.divide(qty , settleCurrencyPricePrecision, RoundingMode.HALF_UP);
				actualTaxPrice =  amountAndTax.divide(qty , settleCurrencyPricePrecision, RoundingMode.HALF_UP);

			} else {
				actualPrice =price;
				actualTaxPrice = priceAndTax;
			}
			entryRow.set("actualprice", actualPrice);
			entryRow.set("actualtaxprice", actualTaxPrice);

            // 外购入库单计算可抵扣税额、可抵扣率及入账成本
            if("im_purinbill".equals(formKey)) {
				// 本位币可抵扣税额
				BigDecimal curDeductibleTaxAmount = entryRow.getBigDecimal("curdeductibleamt") == null ? BigDecimal.ZERO : entryRow.getBigDecimal("curdeductibleamt");
				// The field holds the original-currency sum written by processTaxAmounts and is
				// converted in place, so calling this method again without rerunning that step
				// would apply the rate twice.
				if (isIndirectRate) {
					curDeductibleTaxAmount = curDeductibleTaxAmount.divide(exChangeRate, currencyAmtPrecision, RoundingMode.HALF_UP);
				} else {
					curDeductibleTaxAmount = curDeductibleTaxAmount.multiply(exChangeRate).setScale(currencyAmtPrecision, RoundingMode.HALF_UP);
				}
				entryRow.set("curdeductibleamt", curDeductibleTaxAmount);
				// 本位币金额不为0时，回填可抵扣率
				if (BigDecimal.ZERO.compareTo(curAmount) != 0) {
					// The rounding scale comes from the deductiblerate property in the form
					// metadata, e.g. 13 ÷ 100 → 0.13 → 13 at that scale.
					MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(formKey);
					DecimalProp rateProperty = (DecimalProp) dataEntityType.findProperty("deductiblerate");
					// 动态对象的值的表示百分比，所以乘以100 例如 0.13*100 = 13
					BigDecimal deductibleRate = curDeductibleTaxAmount.divide(curAmount, curAmount.scale() + 2, RoundingMode.HALF_UP).multiply(BigDecimalConstants.ONEHUNDRED).setScale(rateProperty.getScale(), RoundingMode.HALF_UP);
					// 回填可抵扣率
					entryRow.set("deductiblerate", deductibleRate);
				}
				// 入账成本：本位币价税合计-本位币可抵扣税额
				BigDecimal curInterCostAmt = curAmountAndTax.subtract(curDeductibleTaxAmount).setScale(currencyAmtPrecision, RoundingMode.HALF_UP);
				// Booked cost is the local total including tax minus the local deductible tax,
				// e.g. 1130.00 − 130.00 = 1000.00.
				entryRow.set("intercostamt", curInterCostAmt);
			}

		}
	}
	
	/**
	 * Reads the precision field from the referenced currency; a bill without that currency
	 * reference gets 10.
	 */
	private static int getCurrencyPrecision(DynamicObject bill ,String currencyKey, String precisionKey) {
		// 币别精度
		int currencyPrecision = 10;
		DynamicObject currencyObj = bill.getDynamicObject(currencyKey);
		if (currencyObj != null) {
			currencyPrecision = currencyObj.getInt(precisionKey);
		}
		return currencyPrecision;
	}

	/**
	 * 回填本次计算的金额相关字段
	 * @param bill 单据
	 * @param formKey 单据标识
	 * @return
	 */
	public static TaxcRecordFillBack buildFillBack(DynamicObject bill, String formKey) {
		// Every map is keyed by zero-based row index and TreeMap keeps those keys in ascending
		// order. A null row gets no key, and a field value that is null is stored as null.
		TaxcRecordFillBack fillBack = new TaxcRecordFillBack();
		// 获取分录集合
		DynamicObjectCollection billEntry = bill.getDynamicObjectCollection("billentry");

		int rowCount = billEntry == null ? 0 : billEntry.size();
		TreeMap<Integer, BigDecimal> taxAmountMap = new TreeMap<Integer, BigDecimal>();
		TreeMap<Integer, DynamicObject> taxRateIdMap = new TreeMap<Integer, DynamicObject>();
		TreeMap<Integer, BigDecimal> curTaxAmountMap = new TreeMap<Integer, BigDecimal>();
		TreeMap<Integer, BigDecimal> discountAmountMap = new TreeMap<Integer, BigDecimal>();
		TreeMap<Integer, BigDecimal> amountAndTaxMap = new TreeMap<Integer, BigDecimal>();
		TreeMap<Integer, BigDecimal> curAmountAndTaxMap = new TreeMap<Integer, BigDecimal>();
		TreeMap<Integer, BigDecimal> priceAndTaxMap = new TreeMap<Integer, BigDecimal>();
		TreeMap<Integer, BigDecimal> actualPriceMap = new TreeMap<Integer, BigDecimal>();
		TreeMap<Integer, BigDecimal> actualTaxPriceMap = new TreeMap<Integer, BigDecimal>();
		TreeMap<Integer, BigDecimal> InterCostAmtMap = new TreeMap<Integer, BigDecimal>();
		TreeMap<Integer, BigDecimal> taxTateValueMap = new TreeMap<Integer, BigDecimal>();

		for (int i = 0; i < rowCount; i++) {
			DynamicObject row = (DynamicObject) billEntry.get(i);

			if (row != null) {
				// 税额
				BigDecimal taxAmount = row.getBigDecimal("taxamount");
				taxAmountMap.put(i, taxAmount);
				// 取增值税税率
				DynamicObject taxRateId = row.getDynamicObject("taxrateid");
				taxRateIdMap.put(i, taxRateId);
                // 增值税率
				BigDecimal taxTateValue =row.getBigDecimal("taxrate");
				taxTateValueMap.put(i, taxTateValue);
				// 本位币税额
				BigDecimal curTaxAmount = row.getBigDecimal("curtaxamount");
				curTaxAmountMap.put(i , curTaxAmount);
				// 折扣额
				BigDecimal discountAmount = row.getBigDecimal("discountamount");
				discountAmountMap.put(i, discountAmount);
				// 价税合计
				BigDecimal amountAndTax=row.getBigDecimal("amountandtax");
				amountAndTaxMap.put(i, amountAndTax);
				// 本位币价税合计
				BigDecimal curAmountAndTax=row.getBigDecimal("curamountandtax");
				curAmountAndTaxMap.put(i, curAmountAndTax);
				// 含税单价
				BigDecimal priceAndTax=row.getBigDecimal("priceandtax");
				priceAndTaxMap.put(i, priceAndTax);
				// 实际单价
				BigDecimal actualPrice=row.getBigDecimal("actualprice");
				actualPriceMap.put(i, actualPrice);
				// 实际含税单价
				BigDecimal actualTaxPrice=row.getBigDecimal("actualtaxprice");
				actualTaxPriceMap.put(i, actualTaxPrice);
				// 外购入库单取入账成本
				if("im_purinbill".equals(formKey)) {
					BigDecimal InterCostAmt=row.getBigDecimal("intercostamt");
					InterCostAmtMap.put(i, InterCostAmt);
				}

			}
		}
		
		fillBack.setTaxAmount(taxAmountMap);
		fillBack.setTaxRateId(taxRateIdMap);
		fillBack.setTaxRate(taxTateValueMap);
		fillBack.setCurTaxAmount(curTaxAmountMap);
		fillBack.setDiscountAmount(discountAmountMap);
		fillBack.setAmountAndTax(amountAndTaxMap);
		fillBack.setCurAmountAndTax(curAmountAndTaxMap);
		fillBack.setPriceAndTax(priceAndTaxMap);
		fillBack.setActualPrice(actualPriceMap);
		fillBack.setActualTaxPrice(actualTaxPriceMap);
		// 外购入库单回填入账成本
		if("im_purinbill".equals(formKey)) {
			fillBack.setInterCostAmt(InterCostAmtMap);
		}

		return fillBack; 
	}
	

}
