/*
 * Keeps a bill entry's base quantity in step with its quantity and unit, and converts quantities
 * between a material's units. Property-change callers enter through setBizQtyAndUnit or
 * setBizQtyAndUnitWithAuditQty. Both resolve the row's master material, round qty to a newly
 * chosen unit's precision, and write baseqty through setBaseQtyValue and getDesQtyConv. Conversion
 * rates come from BaseDataServiceHelper.getMUConv as numerator over denominator, optionally held
 * in a page cache or a caller-owned map. getQty goes the other way, dividing a base quantity by
 * each unit's rate.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.im.consts.Constants;
import kd.scmc.im.enums.PrecisionAccountEnum;
import kd.scmc.im.utils.BigDecimalUtils;
import kd.scmc.im.utils.CommonUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 计算单据分录上的常用数量及单位
 * 
 *
 */
public class BillUnitAndQtytHelper {

	/**
	 * Used only by the three-argument getUnitRateConv to record conversion lookups that threw.
	 */
	private static final Log log = LogFactory.getLog(BillUnitAndQtytHelper.class);

	/**
	 * 数量、单位变化时联动计算基本数量
	 * 
	 * @param bill
	 * @param rowindex
	 * @param fieldName
	 * @param newValue
	 */
	@SdkDeprecated
	public static void setBizQtyAndUnit(IDataModel bill, int rowindex, String fieldName, Object newValue) {
		// Passes false, so a unit change recomputes base quantity from qty.
		setBizQtyAndUnit(bill, rowindex, fieldName, newValue, false);
	}
	
	/**
	 * 数量、单位变化时联动计算基本数量，单位变化时按审核数量计算基本数量
	 * 
	 * @param bill
	 * @param rowindex
	 * @param fieldName
	 * @param newValue
	 */
	public static void setBizQtyAndUnitWithAuditQty(IDataModel bill, int rowindex, String fieldName, Object newValue) {
		// Passes true, so a unit change recomputes base quantity from auditqty while qty is still
		// rounded.
		setBizQtyAndUnit(bill, rowindex, fieldName, newValue, true);
	}

	/**
	 * 数量、单位变化时联动计算基本数量
	 * 
	 * @param bill
	 * @param rowindex
	 * @param fieldName
	 * @param newValue
	 * @param isBaseAuditQty 单位变化时是否按审核数量计算基本数量
	 */
	private static void setBizQtyAndUnit(IDataModel bill, int rowindex, String fieldName, Object newValue, boolean isBaseAuditQty) {
		// The row's material value must carry a masterid. Conversions use that master record, and
		// a row without one is left untouched.
		DynamicObject materialInvInfo = (DynamicObject) bill.getValue("material", rowindex);
		// 先判断物料是否存在，不存在就直接返回
		if (materialInvInfo == null) {
			return;
		}
		// 取物料主档，不存在就直接返回
		DynamicObject material = materialInvInfo.getDynamicObject("masterid");
        if (material == null) {
            return;
        }

		// The switch uses both auditqty and qty edits as the quantity with the row's current unit.
		// newValue must be a BigDecimal for these and a DynamicObject for unit, or the casts
		// throw. Any other field name does nothing.
		switch (fieldName) {
		case "auditqty":
		case "qty":
			changeQty(bill, rowindex, (BigDecimal) newValue, material);
			break;
		case "unit":
			if(isBaseAuditQty) {
				changeUnitByAuditQty(bill, rowindex, (DynamicObject) newValue, material);
			} else {
				changeUnit(bill, rowindex, (DynamicObject) newValue, material);
			}
			
			break;
		default:
			break;
		}
	}

	private static void changeQty(IDataModel bill, int rowindex, BigDecimal qty, DynamicObject material) {
		DynamicObject unit = (DynamicObject) bill.getValue("unit", rowindex);
		DynamicObject baseUnit = (DynamicObject) bill.getValue("baseunit", rowindex);

		setBaseQtyValue(bill, rowindex, material, qty, baseUnit, unit);
	}

	private static void changeUnit(IDataModel bill, int rowindex, DynamicObject unit, DynamicObject material) {
		// Clearing the unit leaves qty and baseqty as they were.
		if (unit == null) {
			return;
		}
		BigDecimal qty = (BigDecimal) bill.getValue("qty", rowindex);
		DynamicObject baseUnit = (DynamicObject) bill.getValue("baseunit", rowindex);
		// qty is rounded to the new unit's precision and written back first, so base quantity is
		// derived from the rounded value.
		qty = PrecisionAccountHelper.dealWithprecision(unit, qty);
		bill.setValue("qty", qty, rowindex);

		setBaseQtyValue(bill, rowindex, material, qty, baseUnit, unit);
	}
	
	private static void changeUnitByAuditQty(IDataModel bill, int rowindex, DynamicObject unit, DynamicObject material) {
		if (unit == null) {
			return;
		}
		BigDecimal qty = (BigDecimal) bill.getValue("qty", rowindex);
		qty = PrecisionAccountHelper.dealWithprecision(unit, qty);
		bill.setValue("qty", qty, rowindex);
		// auditqty is read after qty is rewritten and drives the base quantity. The rounded qty is
		// stored but not used in the conversion.
		BigDecimal auditQty = (BigDecimal) bill.getValue("auditqty", rowindex);
		DynamicObject baseUnit = (DynamicObject) bill.getValue("baseunit", rowindex);

		setBaseQtyValue(bill, rowindex, material, auditQty, baseUnit, unit);
	}

	/**
	 * 根据新的单据数量、新的单据单位、新的基本单位、原物料，计算基本数量，并赋值基本数量
	 * 
	 * @param bill
	 * @param rowindex
	 * @param material
	 * @param qty
	 * @param baseUnit
	 * @param unit
	 */
	private static void setBaseQtyValue(IDataModel bill, int rowindex, DynamicObject material, BigDecimal qty,
			DynamicObject baseUnit, DynamicObject unit) {
		// getDesQtyConv yields zero when inputs are missing or no conversion applies, so baseqty
		// is then set to zero. The value also goes to the error-tip check for the baseqty field.
		BigDecimal baseQty = getDesQtyConv(material, unit, qty, baseUnit);
		BigDecimalUtils.showBigDecimalErrorTip(bill, baseQty, "baseqty");
		//设置基本数量至当前行
		bill.beginInit();
		bill.setValue("baseqty", baseQty, rowindex);
		bill.endInit();
	}

	public static void showQtyErrorTip(BigDecimal qtyAmount) {
		CommonUtils.showQtyErrorTip(qtyAmount);
	}
	
	@SdkDeprecated
	public static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long desUnitId, IPageCache pageCache) {
		// Null ids return zero without touching the cache.
		if (materialId == null || srcUnitId == null || desUnitId == null) {
			return Constants.ZERO;
		}
		
		// The prefix already ends in an underscore and another is appended. Material 10, source 20
		// and target 30 give the key unitRateCache__10_20_30.
		StringBuilder cachekeySb = new StringBuilder().append("unitRateCache_").append("_")
				.append(materialId).append("_").append(srcUnitId).append("_").append(desUnitId);
		
		String cachekey = cachekeySb.toString();
		String rateCache = pageCache.get(cachekey);
		// A stored "0" is not blank, so a zero rate is also cached and returned on later calls.
		if (StringUtils.isNotBlank(rateCache)) {
			return new BigDecimal(rateCache);
		}
		
		BigDecimal unitRate = getUnitRateConv(materialId, srcUnitId, desUnitId);
		unitRate = unitRate == null ? BigDecimal.ZERO : unitRate;
		pageCache.put(cachekey, unitRate.toString());
		return unitRate;
		
	}
	
	/**
	 * 根据缓存获取两个单位间的换算率
	 * 
	 * @param materialId 物料
	 * @param srcUnitId  来源单位
	 * @param desUnitId  目标单位
	 * @param cacheMap   换算率缓存
	 * 
	 * @return
	 */
	public static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long desUnitId, Map<String, String> cacheMap){
		// Same key format and logic as the IPageCache overload, but reads and writes the
		// caller-supplied map instead.
		if (materialId == null || srcUnitId == null || desUnitId == null) {
			return Constants.ZERO;
		}
		
		StringBuilder cachekeySb = new StringBuilder().append("unitRateCache_").append("_")
				.append(materialId).append("_").append(srcUnitId).append("_").append(desUnitId);
		
		String cachekey = cachekeySb.toString();
		String rateCache = cacheMap.get(cachekey);
		if (StringUtils.isNotBlank(rateCache)) {
			return new BigDecimal(rateCache);
		}
		
		BigDecimal unitRate = getUnitRateConv(materialId, srcUnitId, desUnitId);
		unitRate = unitRate == null ? BigDecimal.ZERO : unitRate;
		cacheMap.put(cachekey, unitRate.toString());
		return unitRate;
	}

    /**
	 * 获取两个单位间的换算率
	 * 
	 * @param materialId
	 * @param srcUnitId
	 * @param desUnitId
	 * 
	 * @return
	 */
    @SdkDeprecated
	public static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long desUnitId) {
		BigDecimal unitRate = null;
		// Null ids give 0 and equal unit ids give 1. Otherwise the rate is numerator / denominator
		// at 10 decimals, HALF_UP; for example, 1 over 3 gives 0.3333333333.
		if (materialId == null || srcUnitId == null || desUnitId == null) {
			unitRate = Constants.ZERO;
		} else if (srcUnitId.longValue() == desUnitId.longValue()){
			unitRate = Constants.ONE;
		} else {
			try {
				// 调BD接口
				DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
				// A missing conversion or zero numerator leaves the rate null, which becomes zero
				// below. A zero denominator makes divide throw ArithmeticException, which is
				// logged and also ends as zero.
				if (muConv != null && muConv.getInt("numerator") != 0) {
					unitRate = new BigDecimal(muConv.getInt("numerator")).divide(
							new BigDecimal(muConv.getInt("denominator")), 10, BigDecimal.ROUND_HALF_UP);
				}
			} catch (Exception e) {
				log.error("获取两个单位的换算率出现异常", e);
			}
		}
		if (unitRate == null) {
			unitRate = Constants.ZERO;
		}
		return unitRate;
	}

	/**
	 * 根据物料、数量计算相关的常用数量及单位
	 * 
	 * @param material
	 * @param baseQty
	 * @param baseUnit
	 * @param unit
	 * @param unitRate
	 * @param bizUnit
	 * @param bizUnitRate
	 * @param priceUnit
	 * @param priceUnitRate
	 * @return
	 */
	public static Map<String, Object> getQty(DynamicObject material, BigDecimal baseQty, DynamicObject baseUnit,
			DynamicObject unit, BigDecimal unitRate, DynamicObject bizUnit, BigDecimal bizUnitRate,
			DynamicObject priceUnit, BigDecimal priceUnitRate) {
		// All three quantities default to zero. Without both material and baseUnit no rate is
		// looked up, and only rates the caller supplied are used.
		Map<String, Object> map = new HashMap<String, Object>();
		BigDecimal qty = Constants.ZERO;
		BigDecimal qtyBizUnit = Constants.ZERO;
		BigDecimal priceQty = Constants.ZERO;

		if (material != null && baseUnit != null) {
			Long baseUnitId = (Long) baseUnit.getPkValue();
			DynamicObject masterMaterial = MaterialHelper.getMaterialByMatBiz(material);

			// 单位转换
			if (unit == null) {
				// A missing unit falls back to MaterialHelper.getMaterialBizUnit.
				unit = MaterialHelper.getMaterialBizUnit(material);
			}
			// A rate is looked up only when absent or zero, so a non-zero caller rate is kept.
			// Each rate converts the unit to the base unit through the master material.
			if (unit != null && (unitRate == null || unitRate.compareTo(BigDecimal.ZERO) == 0)) {
				unitRate = getUnitRateConv((Long) masterMaterial.getPkValue(),
						(Long) unit.getPkValue(),
						baseUnitId);
			}

			// 辅助单位转换
			if (bizUnit == null) {
				bizUnit = MaterialHelper.getMaterialBizUnit(material);
			}
			if (bizUnit != null && (bizUnitRate == null || bizUnitRate.compareTo(BigDecimal.ZERO) == 0)) {
				bizUnitRate = getUnitRateConv((Long) masterMaterial.getPkValue(),
						(Long) bizUnit.getPkValue(),
						baseUnitId);
			}

			// 计价单位转换
			if (priceUnit == null) {
				priceUnit = MaterialHelper.getMaterialPriceUnit(material);
			}
			if (priceUnit != null && (priceUnitRate == null || priceUnitRate.compareTo(BigDecimal.ZERO) == 0)) {
				priceUnitRate = getUnitRateConv((Long) masterMaterial.getPkValue(),
						(Long) priceUnit.getPkValue(),
						baseUnitId);
			}
		}

		// 数量转换
		if (baseQty != null) {
			// Each rate converts the unit to base units, so dividing gives the quantity in that
			// unit. For example, numerator 12 over 1 gives rate 12, and base quantity 24 yields
			// 2.0000000000. A zero or missing rate leaves that quantity at zero.
			if (unitRate != null && unitRate.compareTo(BigDecimal.ZERO) != 0) {
				qty = baseQty.divide(unitRate, 10, BigDecimal.ROUND_HALF_UP);
			}
			if (bizUnitRate != null && bizUnitRate.compareTo(BigDecimal.ZERO) != 0) {
				qtyBizUnit = baseQty.divide(bizUnitRate, 10, BigDecimal.ROUND_HALF_UP);
			}
			if (priceUnitRate != null && priceUnitRate.compareTo(BigDecimal.ZERO) != 0) {
				priceQty = baseQty.divide(priceUnitRate, 10, BigDecimal.ROUND_HALF_UP);
			}
		}

		// The map carries eight keys; unitRate itself is not among them, while bizunitrate and
		// priceunitrate are.
		map.put("qty", qty);
		map.put("unit", unit);
		map.put("qtybizunit", qtyBizUnit);
		map.put("bizunit", bizUnit);
		map.put("bizunitrate", bizUnitRate);
		map.put("priceqty", priceQty);
		map.put("priceunit", priceUnit);
		map.put("priceunitrate", priceUnitRate);

		return map;
	}
	
	/**
	 * 获取来源数量转换到目标单位后的数量
	 * 
	 * @param material
	 * @param srcUnit
	 * @param srcQty
	 * @param desUnit
	 * @return
	 */
	@SdkDeprecated
	public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit,
			BigDecimal srcQty, DynamicObject desUnit) {
		// Returns zero when any input is null or the quantity is zero.
		if (!(material == null || srcUnit == null || desUnit == null || srcQty == null || srcQty.compareTo(BigDecimal.ZERO) == 0)) {

			// Identical unit keys return the quantity unchanged, without precision rounding.
			if (srcUnit.getPkValue().equals(desUnit.getPkValue())){
				return srcQty;
			}
			
			DynamicObject muConv = BaseDataServiceHelper.getMUConv((Long) material.getPkValue(),
					(Long) srcUnit.getPkValue(), (Long) desUnit.getPkValue());
			// Multiplying by the numerator before dividing keeps precision. Quantity 5 with
			// numerator 12 over 1 and precision 2 gives 60.00, rounded by the mode
			// PrecisionAccountEnum maps from precisionaccount. An empty precisionaccount or no
			// usable conversion falls through to zero.
			if (muConv != null && muConv.getInt("numerator") != 0) {
				int precision = desUnit.getInt("precision");
				String precisionAccount = desUnit.getString("precisionaccount");

				if (StringUtils.isNotEmpty(precisionAccount)) {
					return srcQty.multiply(new BigDecimal(muConv.getInt("numerator")))
							.divide(new BigDecimal(muConv.getInt("denominator")), precision,
									PrecisionAccountEnum.getEnumByVal(Integer.parseInt(precisionAccount)));
				}
			}
		}
		return BigDecimal.ZERO;
	}
}
