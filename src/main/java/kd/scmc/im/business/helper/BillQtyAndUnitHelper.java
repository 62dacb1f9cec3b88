/*
 * Thin facade over BillUnitAndQtytHelper and CommonUtils: each public method forwards its
 * arguments unchanged and returns the delegate's result.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.im.utils.CommonUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 计算单据分录上的常用数量及单位
 * 
 *
 */
public class BillQtyAndUnitHelper {

	private static Log log = LogFactory.getLog(BillQtyAndUnitHelper.class);

	/**
	 * 数量、单位变化时联动计算基本数量
	 * 
	 * @param bill
	 * @param rowindex
	 * @param fieldName
	 * @param newValue
	 */
	public static void setBizQtyAndUnit(IDataModel bill, int rowindex, String fieldName, Object newValue) {
		// Goes to the four-argument overload, so a unit change recomputes base quantity from qty
		// rather than auditqty.
		BillUnitAndQtytHelper.setBizQtyAndUnit(bill, rowindex, fieldName, newValue);
	}
	
	public static void showAmountErrorTip(BigDecimal amount) {
		CommonUtils.showQtyErrorTip(amount);
	}
	
	@SdkDeprecated
	public static BigDecimal getUnitRateConv(Long materialId,Long srcUnitId, Long desUnitId) {
	    // Uses the three-argument lookup, which bypasses the page-cache and map-cache overloads.
	    return BillUnitAndQtytHelper.getUnitRateConv(materialId, srcUnitId, desUnitId);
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
		// Null units and null or zero rates are filled in by the delegate from the material's
		// data.
		return BillUnitAndQtytHelper.getQty(material, baseQty, baseUnit, unit, unitRate, bizUnit, bizUnitRate, priceUnit, priceUnitRate);
	}
}
