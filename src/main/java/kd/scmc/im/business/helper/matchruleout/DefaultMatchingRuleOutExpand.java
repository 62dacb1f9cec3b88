/*
 * Fixes up outbound bill entry rows after a matching rule has split one row into several adjacent
 * rows, either through the form's IDataModel (handleAfter) or directly on a DynamicObject bill
 * (handleAfterForDynObj). Each returnRows map describes one split: the first row index, the row
 * count, the quantity column and pre-split quantity, and the pre-split field values captured for
 * the fields that getHandleNeedFields returns. On a direct transfer bill with transtype "A", the
 * inbound lot number and lot are copied from the outbound ones on every split row. Amount fields
 * are then corrected so that the split rows add back up to the pre-split value, and unit price,
 * tax price and discount rate are recomputed on the rows that changed.
 */
package kd.scmc.im.business.helper.matchruleout;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.scmc.im.consts.BigDecimalConstants;
import kd.scmc.im.enums.DiscountTypeEnum;
import kd.sdk.scmc.im.extpoint.IInvMatchruleoutExpand;

/**
 * 出库匹配规则扩展默认实现
 * 处理一些特殊逻辑：
 * 1、直接调拨单 调拨类型 A ：调入批号始终与调出方一致
 * 2、销售出库单等单据 金额类字段拆行后的尾差调整处理
 */

public class DefaultMatchingRuleOutExpand implements IInvMatchruleoutExpand {
	
	/**
	 * Form ids whose split rows get rounding correction on "amount" only, with price recomputed as
	 * plain amount/qty; "im_saloutbill" is not in this set and is handled with the longer
	 * SALOUTBILL_HANDLEFIELDS list.
	 */
	private static Set<String> AMOUNT_HANDLE_BILLS = new HashSet<>(
			Arrays.asList("im_locationtransfer", "im_materialreqoutbill",
					"im_osmaterialreqoutbill", "im_otheroutbill", "im_transdirbill",
					"im_transoutbill", "im_mdc_mftproorder", "im_mdc_mftreturnorder",
					"im_mdc_mftfeedorder", "im_mdc_omoutbill", "im_mdc_omreturnbill",
					"im_mdc_omfeedbill", 
					"im_mdc_omproorder", "im_mdc_omreturnorder",
					"im_mdc_omfeedorder"));
	
	/**
	 * Tells the caller which field values to record before splitting: the full sales outbound
	 * list, only "amount" for bills in AMOUNT_HANDLE_BILLS, or an empty list, in which case
	 * handleAfter makes no amount correction for that bill.
	 */
	@Override
	public List<String> getHandleNeedFields(String billtype, String entrykey) {
		if ("im_saloutbill".equals(billtype)) {
			return SALOUTBILL_HANDLEFIELDS;
		}else if (AMOUNT_HANDLE_BILLS.contains(billtype)) {
			return Collections.singletonList("amount");
		}
		return Collections.emptyList();
	}

	/**
	 * Order matters: amountPlusAdjust walks this list in sequence, and its recompute pass handles
	 * "amountandtax" (discount rate, tax price) before "amount" (price); the names are also the
	 * keys looked up in expandNeedFieldValues.
	 */
	private static List<String> SALOUTBILL_HANDLEFIELDS = Arrays
			.asList("discountamount",
					"amountandtax", "curamountandtax","taxamount",
					 "curtaxamount", "amount",
					"curamount", 
					"materialcost");

	/**
	 * The bill's form id is read from the model's data entity and chooses both the lot copy and
	 * which amount adjustment runs.
	 */
	@Override
	public void handleAfter(IFormView view, String entrykey,
							List<Map<String, Object>> returnRows) {
		IDataModel model = view.getModel();
		DynamicObject bill = model.getDataEntity();
		String billtypeName = bill.getDataEntityType().getName();
		// With no split descriptions there is nothing to fix, so the model is left untouched.
		if(returnRows == null || returnRows.isEmpty()) {
			return;
		}
		if ("im_transdirbill".equals(billtypeName)) {
			String transtype = bill.getString("transtype");
			// Only transfer type "A" forces the inbound lot to follow the outbound lot; other
			// types keep whatever inbound lot the rows already hold.
			if("A".equals(transtype)) {
				for (Map<String, Object> returnRow : returnRows) {
					Integer returnRowIndex = (Integer) returnRow.get("returnRowIndex");
					Integer returnRowNums = (Integer) returnRow.get("returnRowNums");
					if(returnRowNums != 0) {
						for (int i = 0; i < returnRowNums; i++) {
							// Split rows are contiguous, so row returnRowIndex + i for i in [0,
							// returnRowNums) covers every row produced by this split.
							int currentIndex = returnRowIndex + i;
							// Each row's lot writes happen with the model in init state, the same
							// bracketing used for the amount pass below.
							model.beginInit();
							//调入批号始终与调出方一致
							model.setValue("inlotnumber", model.getValue("lotnumber", currentIndex), currentIndex);
							model.setValue("inlot", model.getValue("lot", currentIndex), currentIndex);
							model.endInit();
						}
					}
				}
			}
		}
		// The whole amount correction and price recomputation runs inside one beginInit/endInit
		// pair; for other bill types the pair is entered and left with no writes.
		model.beginInit();
		if ("im_saloutbill".equals(billtypeName)) {
			amountPlusAdjust(model, returnRows, false);
		} else if (AMOUNT_HANDLE_BILLS.contains(billtypeName)) {
			amountPlusAdjust(model, returnRows, true);
		}
		model.endInit();

	}

	/**
	 * isOnlyAmount true skips every field but "amount" and later recomputes price with calPrice;
	 * false corrects all SALOUTBILL_HANDLEFIELDS and later recomputes discount rate, tax price and
	 * price. dealRowIndexSet gathers every row rewritten by any field, so each row's prices are
	 * recomputed once after all fields are settled.
	 */
	private void amountPlusAdjust(IDataModel model, List<Map<String, Object>> returnRows, boolean isOnlyAmount) {
		Set<Integer> dealRowIndexSet = new HashSet<>();
		for (String field : SALOUTBILL_HANDLEFIELDS) {
			if (isOnlyAmount && !"amount".equals(field)) {
				continue;
			}
			for (Map<String, Object> returnRow : returnRows) {
				Integer returnRowIndex = (Integer) returnRow.get("returnRowIndex");
				Integer returnRowNums = (Integer) returnRow.get("returnRowNums");
				if (returnRowNums != 0) {
					// qtyCol names the quantity field that was split, which may differ from the
					// "qty" field read by the price helpers.
					String qtyCol = (String) returnRow.get("qtyCol");
					/**
					 * 此处取拆行前记录的各字段原始值，用于与拆分后各行合计比较
					 */
					Map<String, Object> expandNeedFieldValue = (Map<String, Object>) returnRow.get("expandNeedFieldValues");
					// amountPlus starts as the pre-split value and, after each split row's value
					// is subtracted, becomes the difference left by rounding; e.g. 10.00 split
					// into 3.33, 3.33, 3.33 leaves 0.01.
					BigDecimal amountPlus = (BigDecimal) expandNeedFieldValue.get(field);
					BigDecimal allQty = BigDecimal.ZERO;
					// 如果原始金额为0，则不需要进行调整
					if (amountPlus.compareTo(BigDecimal.ZERO) != 0) {
						// The same pass totals the split quantities so the result can be checked
						// against the pre-split quantity.
						for (int i = 0; i < returnRowNums; i++) {
							int currentIndex = returnRowIndex + i;
							amountPlus = amountPlus.subtract((BigDecimal) model.getValue(field, currentIndex));
							allQty = allQty.add((BigDecimal) model.getValue(qtyCol, currentIndex));
						}
						// The correction only runs when the split quantities add up exactly to the
						// original qty, the rows leave a nonzero difference, and the first split
						// row holds a nonzero value for this field.
						BigDecimal qty = (BigDecimal) returnRow.get("qty");
						BigDecimal newValue = (BigDecimal) model.getValue(field, returnRowIndex);
						// 金额调整仅在数量一致、存在差额且首行值非零时进行
						if (qty.compareTo(allQty) == 0 && amountPlus.compareTo(BigDecimal.ZERO) != 0 && newValue != null && BigDecimal.ZERO.compareTo(newValue) != 0) {
							// 从末行往前倒推，调整后与原始值符号相反则置零并继续处理前一行
							BigDecimal srcAmountValue = (BigDecimal) expandNeedFieldValue.get(field);
							// The back-fill works from the last split row toward the first, and
							// the first row (returnRowIndex) is never rewritten. Each pass sets
							// the row to the original value minus the rows before it. If that
							// result has the opposite sign to the original value, the row is
							// zeroed and the previous row is tried;
							// otherwise the loop stops. Example: 10.00 split into 3.34, 3.34, 3.34
							// gives the last row 10.00 − 6.68 = 3.32, so the total is 10.00 again.
							for (int calIndex = 1; calIndex < returnRowNums; calIndex++) {
								// With returnRowIndex 5 and returnRowNums 3, calIndex 1 and 2 give
								// lastIndex 7 then 6, so at most returnRowNums − 1 rows are
								// rewritten and row 5 keeps its value.
								int lastIndex = returnRowIndex + returnRowNums - calIndex;
								boolean isContinue = false;
								dealLastLineField(model, srcAmountValue, returnRowIndex,
										field, lastIndex);
								BigDecimal adjustedValue = (BigDecimal) model.getValue(field, lastIndex);
								// Example: original 1.00 split as 0.60, 0.60, 0.60. Row 7 becomes
								// 1.00 − 1.20 = −0.20, which is negative against a positive
								// original, so it is zeroed; row 6 then becomes 1.00 − 0.60 =
								// 0.40, positive, and the loop stops with rows 0.60, 0.40, 0.00.
								if (adjustedValue.signum() * srcAmountValue.signum() < 0) {
									model.setValue(field, BigDecimal.ZERO, lastIndex);
									isContinue = true;
								}
								// A zeroed row is recorded as well, because its price must be
								// recomputed from the new zero amount.
								dealRowIndexSet.add(lastIndex);
								if (!isContinue) {
									break;
								}
							}
						}
					}
				}
			}
		}
		// Prices are recomputed only after all fields are corrected, so each price reads the final
		// amounts and quantities of its row.
		for (Integer dealRow : dealRowIndexSet) {
			if (isOnlyAmount) {
				calPrice(model, dealRow);
			} else {
				// Walking the field list makes these calls follow its order, so the discount rate
				// is set before the tax price that reads it, and each call happens once per row.
				for (String field : SALOUTBILL_HANDLEFIELDS) {
					if ("amountandtax".equals(field)) {
						calDiscountRate(model, dealRow);
						calTaxPriceByAmountAndTax(dealRow, model);
					} else if ("amount".equals(field)) {
						calPriceByAmount(dealRow, model);
					}
				}
			}
		}
	}

	/**
	 * Writes into row lastIndex the original value minus the sum of rows returnRowIndex to
	 * lastIndex − 1; rows after lastIndex are not counted, since the caller has already zeroed
	 * them or they lie beyond the split.
	 */
	private void dealLastLineField(IDataModel model, BigDecimal srcAmountValue,
								   Integer returnRowIndex, String fieldKey, int lastIndex) {
		BigDecimal sumValue = BigDecimal.ZERO;
		for (int i = returnRowIndex; i < lastIndex; i++) {
			sumValue = sumValue.add((BigDecimal) model.getValue(fieldKey, i));
		}
		model.setValue(fieldKey, srcAmountValue.subtract(sumValue), lastIndex);
	}

	/**
	 * Object-based variant for one field: instead of back-filling with a sign check, it adds the
	 * whole difference to the last split row and at once recomputes that row's prices; there is no
	 * check that the first row is nonzero.
	 */
	private void amountPlusAdjustForDynObj(String formId, String entryKey, DynamicObject bill,
										   String field, List<Map<String, Object>> returnRows, boolean isOnlyAmount) {
		// Entries are looked up through MatchingRuleOutNewHelper from form id and entry key, and
		// the indexes in returnRows are positions in that collection.
		DynamicObjectCollection entries = MatchingRuleOutNewHelper.getEntriesDynObj(formId, bill, entryKey);
		for (Map<String, Object> returnRow : returnRows) {
			Integer returnRowIndex = (Integer) returnRow.get("returnRowIndex");
			Integer returnRowNums = (Integer) returnRow.get("returnRowNums");
			if (returnRowNums != 0) {
				String qtyCol = (String) returnRow.get("qtyCol");
				/**
				 * 此处取拆行前记录的各字段原始值，用于与拆分后各行合计比较
				 */
				Map<String, Object> expandNeedFieldValue = (Map<String, Object>) returnRow.get("expandNeedFieldValues");
				BigDecimal amountPlus = (BigDecimal) expandNeedFieldValue.get(field);
				BigDecimal allQty = BigDecimal.ZERO;
				// 如果原始金额为0，则不需要进行调整
				if (amountPlus.compareTo(BigDecimal.ZERO) != 0) {
					for (int i = 0; i < returnRowNums; i++) {
						int currentIndex = returnRowIndex + i;
						DynamicObject currentEntry = entries.get(currentIndex);
						amountPlus = amountPlus.subtract(currentEntry.getBigDecimal(field));
						allQty = allQty.add(currentEntry.getBigDecimal(qtyCol));
					}
					BigDecimal qty = (BigDecimal) returnRow.get("qty");
					// 金额调整仅在数量一致时进行
					if (qty.compareTo(allQty) == 0 && amountPlus.compareTo(BigDecimal.ZERO) != 0) {
						// E.g. original 10.00, rows 3.33, 3.33, 3.33: amountPlus is 0.01 and the
						// last row becomes 3.34.
						int lastIndex = returnRowIndex + returnRowNums - 1;
						DynamicObject lastEntry = entries.get(lastIndex);
						BigDecimal lastAmount = lastEntry.getBigDecimal(field).add(amountPlus);
						lastEntry.set(field, lastAmount);
						// Prices are recomputed from this field alone; for sales outbound, later
						// calls for other fields may rewrite the same last entry again.
						if (isOnlyAmount) {
							calPriceByObj(lastEntry);
						} else {
							if ("amountandtax".equals(field)) {
								calDiscountRateByObj(lastEntry);
								calTaxPriceByAmountAndTaxByObj(lastEntry);
							} else if ("amount".equals(field)) {
								calPriceByAmountByObj(lastEntry);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Same flow as handleAfter on a bill object with no form view; formId, not the entity type
	 * name, chooses the bill-specific handling.
	 */
	@Override
	public void handleAfterForDynObj(String formId, String entryKey, DynamicObject bill,
									 List<Map<String, Object>> returnRows) {
		if(returnRows == null || returnRows.isEmpty()) {
			return;
		}
		DynamicObjectCollection entries = MatchingRuleOutNewHelper.getEntriesDynObj(formId, bill, entryKey);
		if ("im_transdirbill".equals(formId)) {
			String transtype = bill.getString("transtype");
			if("A".equals(transtype)) {
				for (Map<String, Object> returnRow : returnRows) {
					Integer returnRowIndex = (Integer) returnRow.get("returnRowIndex");
					Integer returnRowNums = (Integer) returnRow.get("returnRowNums");
					if(returnRowNums != 0) {
						for (int i = 0; i < returnRowNums; i++) {
							int currentIndex = returnRowIndex + i;
							DynamicObject currentEntry = entries.get(currentIndex);
							// Lot values are copied with plain set calls, so no model events are
							// involved.
							currentEntry.set("inlotnumber", currentEntry.get("lotnumber"));
							currentEntry.set("inlot", currentEntry.get("lot"));
						}
					}
				}
			}
		}
		if ("im_saloutbill".equals(formId)) {
			// One pass per sales outbound field, each fetching the entries again and adjusting the
			// last split row independently.
			for (String field : SALOUTBILL_HANDLEFIELDS) {
				amountPlusAdjustForDynObj(formId, entryKey, bill, field, returnRows,false);
			}
		}else if (AMOUNT_HANDLE_BILLS.contains(formId)) {
			amountPlusAdjustForDynObj(formId, entryKey, bill, "amount", returnRows, true);
		}
	}

	/**
	 * 根据价税合计，计算含税单价
	 */
	protected void calTaxPriceByAmountAndTax(int i, IDataModel model) {
		// 折扣类型
		String discountType = (String) model.getValue("discounttype", i);

		// 含税单价
		BigDecimal taxPrice = BigDecimal.ZERO;

		// With zero or null quantity the method returns without writing, so priceandtax keeps its
		// old value.
		BigDecimal qty = this.getNullToZero(model, "qty", i);
		if (qty.compareTo(BigDecimal.ZERO) == 0)
			return;

		// 价税合计
		BigDecimal itemAmount = this.getNullToZero(model, "amountandtax", i);

		// Prices are kept to 10 decimal places with HALF_UP, e.g. 100 / 3 = 33.3333333333.
		int pricePrecision = 10;

		if (StringUtils.isEmpty(discountType)) {
			if (itemAmount.compareTo(BigDecimal.ZERO) != 0)
				taxPrice = itemAmount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP);
		}
		else {
			// A discount type code that DiscountTypeEnum does not know leaves priceandtax
			// untouched.
			DiscountTypeEnum discountTypeEnum = DiscountTypeEnum.get(discountType);

			if (null == discountTypeEnum)
				return;

			// 折扣率
			BigDecimal discount = this.getNullToZero(model, "discountrate", i);

			switch (discountTypeEnum) {
			// 折扣比例
				case DISRATE:
					if (itemAmount.compareTo(BigDecimal.ZERO) != 0) {
						if (discount.compareTo(BigDecimal.ZERO) != 0) {
							// The rate is held as a percentage; dividing by 100 at two extra
							// digits of scale keeps it exact, e.g. 12.5 becomes 0.125.
							discount = discount.divide(BigDecimalConstants.ONEHUNDRED, discount.scale() + 2, BigDecimal.ROUND_HALF_UP);
						}
						// A 100% rate would divide by zero, so taxPrice stays 0; otherwise e.g. 90
						// / (10 × 0.9) = 10.
						if (discount.compareTo(BigDecimalConstants.ONE) != 0) {
							taxPrice = itemAmount.divide(qty.multiply(BigDecimal.ONE.subtract(discount)), pricePrecision, BigDecimal.ROUND_HALF_UP);
						}
					}
					break;
				// 折扣单价、折扣额
				case UNITDIS:
				case DISAMT:
					if (itemAmount.compareTo(BigDecimal.ZERO) != 0) {
						// The discountrate value is added back per unit, e.g. 95 / 10 + 5 = 14.5.
						taxPrice = itemAmount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP).add(discount);
					}
					break;
				case NULL:
					if (itemAmount.compareTo(BigDecimal.ZERO) != 0) {
						taxPrice = itemAmount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP);
					}
					break;
				default:
					break;
			}
		}
		// Reached for every known discount type, so a zero amount writes 0 as the tax price.
		model.setValue("priceandtax", taxPrice, i);
	}

	/**
	 * 根据折扣类型设置不含税单价
	 * @param i
	 * @param model
	 */
	protected void calPriceByAmount(int i, IDataModel model) {
		// 折扣类型
		String discountType = (String) model.getValue("discounttype", i);

		// 不含税单价
		BigDecimal price = BigDecimal.ZERO;

		// Same rules as the tax price calculation, applied to "amount" and writing the
		// tax-exclusive "price".
		BigDecimal qty = this.getNullToZero(model, "qty", i);
		if (qty.compareTo(BigDecimal.ZERO) == 0)
			return;

		// 金额
		BigDecimal amount = this.getNullToZero(model, "amount", i);

		int pricePrecision = 10;

		if (StringUtils.isEmpty(discountType)) {
			if (amount.compareTo(BigDecimal.ZERO) != 0)
				price = amount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP);
		}
		else {
			DiscountTypeEnum discountTypeEnum = DiscountTypeEnum.get(discountType);

			if (null == discountTypeEnum)
				return;

			// 折扣率
			BigDecimal discount = this.getNullToZero(model, "discountrate", i);

			switch (discountTypeEnum) {
			// 折扣比例
				case DISRATE:
					if (amount.compareTo(BigDecimal.ZERO) != 0) {
						if (discount.compareTo(BigDecimal.ZERO) != 0) {
							discount = discount.divide(BigDecimalConstants.ONEHUNDRED, discount.scale() + 2, BigDecimal.ROUND_HALF_UP);
						}
						if (discount.compareTo(BigDecimalConstants.ONE) != 0) {
							// E.g. amount 90, qty 10, rate 10 gives 90 / (10 × 0.90) = 10.
							price = amount.divide(qty.multiply(BigDecimal.ONE.subtract(discount)), pricePrecision, BigDecimal.ROUND_HALF_UP);
						}
					}
					break;
				// 折扣单价、折扣额
				case UNITDIS:
				case DISAMT:
					if (amount.compareTo(BigDecimal.ZERO) != 0) {
						price = amount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP).add(discount);
					}
					break;
				case NULL:
					if (amount.compareTo(BigDecimal.ZERO) != 0) {
						price = amount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP);
					}
					break;
				default:
					break;
			}
		}
		// Written for all known discount types, including 0 when the amount is zero.
		model.setValue("price", price, i);
	}

	/**
	 * 根据价税合计，计算含税单价
	 * @param entry
	 */
	protected void calTaxPriceByAmountAndTaxByObj(DynamicObject entry) {
		// 折扣类型
		String discountType = entry.getString("discounttype");

		// 含税单价
		BigDecimal taxPrice = BigDecimal.ZERO;

		// Object form of calTaxPriceByAmountAndTax: same discount branches, reading and writing
		// fields of the entry directly.
		BigDecimal qty = this.getNullToZeroByObj(entry, "qty");
		if (qty.compareTo(BigDecimal.ZERO) == 0)
			return;

		// 价税合计
		BigDecimal itemAmount = this.getNullToZeroByObj(entry, "amountandtax");

		int pricePrecision = 10;

		if (StringUtils.isEmpty(discountType)) {
			if (itemAmount.compareTo(BigDecimal.ZERO) != 0)
				taxPrice = itemAmount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP);
		}
		else {
			DiscountTypeEnum discountTypeEnum = DiscountTypeEnum.get(discountType);

			if (null == discountTypeEnum)
				return;

			// 折扣率
			BigDecimal discount = this.getNullToZeroByObj(entry, "discountrate");

			switch (discountTypeEnum) {
			// 折扣比例
				case DISRATE:
					if (itemAmount.compareTo(BigDecimal.ZERO) != 0) {
						if (discount.compareTo(BigDecimal.ZERO) != 0) {
							discount = discount.divide(BigDecimalConstants.ONEHUNDRED, discount.scale() + 2, BigDecimal.ROUND_HALF_UP);
						}
						if (discount.compareTo(BigDecimalConstants.ONE) != 0) {
							taxPrice = itemAmount.divide(qty.multiply(BigDecimal.ONE.subtract(discount)), pricePrecision, BigDecimal.ROUND_HALF_UP);
						}
					}
					break;
				// 折扣单价、折扣额
				case UNITDIS:
				case DISAMT:
					if (itemAmount.compareTo(BigDecimal.ZERO) != 0) {
						taxPrice = itemAmount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP).add(discount);
					}
					break;
				case NULL:
					if (itemAmount.compareTo(BigDecimal.ZERO) != 0) {
						taxPrice = itemAmount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP);
					}
					break;
				default:
					break;
			}
		}
		entry.set("priceandtax", taxPrice);
	}

	/**
	 * 根据折扣类型设置不含税单价
	 * @param entry
	 */
	protected void calPriceByAmountByObj(DynamicObject entry) {
		// 折扣类型
		String discountType = entry.getString("discounttype");

		// 不含税单价
		BigDecimal price = BigDecimal.ZERO;

		// Object form of calPriceByAmount with the same early returns when the qty is zero or the
		// discount type is unknown.
		BigDecimal qty = this.getNullToZeroByObj(entry, "qty");
		if (qty.compareTo(BigDecimal.ZERO) == 0)
			return;

		// 金额
		BigDecimal amount = this.getNullToZeroByObj(entry, "amount");

		int pricePrecision = 10;

		if (StringUtils.isEmpty(discountType)) {
			if (amount.compareTo(BigDecimal.ZERO) != 0)
				price = amount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP);
		}
		else {
			DiscountTypeEnum discountTypeEnum = DiscountTypeEnum.get(discountType);

			if (null == discountTypeEnum)
				return;

			// 折扣率
			BigDecimal discount = this.getNullToZeroByObj(entry, "discountrate");

			switch (discountTypeEnum) {
			// 折扣比例
				case DISRATE:
					if (amount.compareTo(BigDecimal.ZERO) != 0) {
						if (discount.compareTo(BigDecimal.ZERO) != 0) {
							discount = discount.divide(BigDecimalConstants.ONEHUNDRED, discount.scale() + 2, BigDecimal.ROUND_HALF_UP);
						}
						if (discount.compareTo(BigDecimalConstants.ONE) != 0) {
							price = amount.divide(qty.multiply(BigDecimal.ONE.subtract(discount)), pricePrecision, BigDecimal.ROUND_HALF_UP);
						}
					}
					break;
				// 折扣单价、折扣额
				case UNITDIS:
				case DISAMT:
					if (amount.compareTo(BigDecimal.ZERO) != 0) {
						price = amount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP).add(discount);
					}
					break;
				case NULL:
					if (amount.compareTo(BigDecimal.ZERO) != 0) {
						price = amount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP);
					}
					break;
				default:
					break;
			}
		}
		entry.set("price", price);
	}

    /**
     * 获取实体字段值，当字段为null时返回0
     */
    public BigDecimal getNullToZero(IDataModel model, String key, int i) {
        // Fields that are unset come back as zero, so callers can compare and divide without null
        // checks.
        BigDecimal value = (BigDecimal) model.getValue(key, i);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value;
    }

    /**
     * 获取实体字段值，当字段为null时返回0
     */
    public BigDecimal getNullToZeroByObj(DynamicObject entry, String key) {
        // Entry counterpart of getNullToZero, reading through getBigDecimal.
        BigDecimal value = entry.getBigDecimal(key);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value;
    }

	/**
	 * Used for bills that correct only "amount": price is amount / qty to 10 places, ignoring
	 * discounts, and 0 when either value is zero.
	 */
	private void calPrice(IDataModel model, int i) {
		BigDecimal amount = this.getNullToZero(model, "amount", i);

		BigDecimal qty = this.getNullToZero(model, "qty", i);

		BigDecimal price = BigDecimal.ZERO;

		if (amount.compareTo(BigDecimal.ZERO) != 0
				&& qty.compareTo(BigDecimal.ZERO) != 0) {
			price = amount.divide(qty, 10, BigDecimal.ROUND_HALF_UP);
		}

		model.setValue("price", price, i);
	}

	/**
	 * Entry counterpart of calPrice, used on the last split entry in the object-based path.
	 */
	private void calPriceByObj(DynamicObject lastEntry) {
		BigDecimal amount = this.getNullToZeroByObj(lastEntry, "amount");

		BigDecimal qty = this.getNullToZeroByObj(lastEntry, "qty");

		BigDecimal price = BigDecimal.ZERO;

		if (amount.compareTo(BigDecimal.ZERO) != 0
				&& qty.compareTo(BigDecimal.ZERO) != 0) {
			price = amount.divide(qty, 10, BigDecimal.ROUND_HALF_UP);
		}

		lastEntry.set("price", price);
	}

	/**
	 * Derives discountrate from the corrected discount amount: for DISRATE, discountamount × 100 /
	 * (amountandtax + discountamount), e.g. 10 and 90 give 10.0000000000.
	 */
	private void calDiscountRate(IDataModel model, int i) {
		BigDecimal amountTax = this.getNullToZero(model, "amountandtax", i);
		BigDecimal taxRate = this.getNullToZero(model, "taxrate", i);
		BigDecimal qty = this.getNullToZero(model, "qty", i);
        BigDecimal discountAmount = this.getNullToZero(model, "discountamount", i);
		String discountType = (String) model.getValue("discounttype", i);
		BigDecimal discountRate = BigDecimal.ZERO;
		// With zero qty, zero amountandtax or an empty type, the rate written below is 0.
		if (BigDecimal.ZERO.compareTo(qty) != 0 && BigDecimal.ZERO.compareTo(amountTax) != 0 && StringUtils.isNotEmpty(discountType)) {
			DiscountTypeEnum discountTypeEnum = DiscountTypeEnum.get(discountType);

			// An unknown type returns before writing, so the row keeps its previous discountrate.
			if (null == discountTypeEnum)
				return;

			switch (discountTypeEnum) {
				// 折扣比例
				case DISRATE:
					discountRate = discountAmount.multiply(BigDecimalConstants.ONEHUNDRED).divide(amountTax.add(discountAmount),
							10, BigDecimal.ROUND_HALF_UP);
					break;
				// 折扣单价、折扣额
				case UNITDIS:
				case DISAMT:
					// 单据是否含税
					boolean isTax = (Boolean) model.getValue("istax");

					// 如果单据是含税的
					if (isTax) {
						// For tax-inclusive bills the per-unit discount is discountamount / qty;
						// otherwise it is also divided by (1 + taxrate / 100), e.g. 13 / (10 ×
						// 1.13) = 1.1504424779.
						discountRate = discountAmount
								.divide(qty, 10, BigDecimal.ROUND_HALF_UP);
					} else {
						// 税率 = 税率/100
						taxRate = taxRate.divide(BigDecimalConstants.ONEHUNDRED,
								taxRate.scale() + 2, BigDecimal.ROUND_HALF_UP);

						discountRate = discountAmount
								.divide(qty.multiply(BigDecimal.ONE.add(taxRate)), 10,
										BigDecimal.ROUND_HALF_UP);
					}

				default:
					break;
			}
		}
		model.setValue("discountrate", discountRate, i);
	}

	private void calDiscountRateByObj(DynamicObject entry) {
		BigDecimal amountTax = this.getNullToZeroByObj(entry, "amountandtax");
		BigDecimal taxRate = this.getNullToZeroByObj(entry, "taxrate");
		BigDecimal qty = this.getNullToZeroByObj(entry, "qty");
        BigDecimal discountAmount = this.getNullToZeroByObj(entry, "discountamount");
		String discountType = entry.getString("discounttype");
		BigDecimal discountRate = BigDecimal.ZERO;
		// Same rules as calDiscountRate, on the entry object; istax is read from its bill.
		if (BigDecimal.ZERO.compareTo(qty) != 0 && BigDecimal.ZERO.compareTo(amountTax) != 0 && StringUtils.isNotEmpty(discountType)) {
			DiscountTypeEnum discountTypeEnum = DiscountTypeEnum.get(discountType);

			if (null == discountTypeEnum)
				return;

			switch (discountTypeEnum) {
				// 折扣比例
				case DISRATE:
					discountRate = discountAmount.multiply(BigDecimalConstants.ONEHUNDRED).divide(amountTax.add(discountAmount), 10, BigDecimal.ROUND_HALF_UP);
					break;
				// 折扣单价、折扣额
				case UNITDIS:
				case DISAMT:
					// 单据是否含税
					boolean isTax = ((DynamicObject) entry.getParent()).getBoolean("istax");

					// 如果单据是含税的
					if (isTax) {
						discountRate = discountAmount.divide(qty, 10, BigDecimal.ROUND_HALF_UP);
					} else {
						// 税率 = 税率/100
						taxRate = taxRate.divide(BigDecimalConstants.ONEHUNDRED, taxRate.scale() + 2,
								BigDecimal.ROUND_HALF_UP);
						discountRate = discountAmount.divide(qty.multiply(BigDecimal.ONE.add(taxRate)), 10,
								BigDecimal.ROUND_HALF_UP);
					}

				default:
					break;
			}
		}
		// As in calDiscountRate, the rate is written unless the discount type was unknown.
		entry.set("discountrate", discountRate);
	}

}
