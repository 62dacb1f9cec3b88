/*
 * Rounds a quantity to the precision stored on a unit object, reading the unit either from a form
 * model or from a passed object.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.scmc.im.enums.PrecisionAccountEnum;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 金额单位精度取值方式处理帮助类
 *
 */
public class PrecisionAccountHelper {
	/**
	 * 金额单位精度数处理
	 *
	 * @param model       数据模型
	 * @param fieldName   基本单位自定义精度字段标识
	 * @param rowIndex    行索引
	 * @param srcmuCount  源单位数量
	 */
	@SdkDeprecated
	public static BigDecimal dealWithprecision(IDataModel model, String fieldName, int rowIndex, BigDecimal srcmuCount) {
		DynamicObject unit = null;
		// 处理表头、表体
		if (rowIndex == -1) {
			unit = (DynamicObject) model.getValue(fieldName);
		} else {
			unit = (DynamicObject) model.getValue(fieldName, rowIndex);
		}
		return dealWithprecision(unit, srcmuCount);
	}

	/**
	 * 金额单位精度数处理
	 *
	 * @param unit        单位对象
	 * @param srcmuCount  源单位数量
	 */
	@SdkDeprecated
	public static BigDecimal dealWithprecision(DynamicObject unit, BigDecimal srcmuCount) {
		// A missing unit returns the quantity unchanged, while a missing quantity becomes zero.
		if (unit == null) {
			return srcmuCount;
		}
		if (srcmuCount == null) {
			return BigDecimal.ZERO;
		}
		// The unit's precision sets the scale and its precisionaccount value picks the rounding
		// mode, so precision 2 turns 1.2 into 1.20 whatever the mode.
		return srcmuCount.setScale(unit.getInt("precision"),
				PrecisionAccountEnum.getEnumByVal(unit.getInt("precisionaccount")));
	}
}
