/*
 * Shifts a base date by a shelf life counted in years, months or days, where a non-negative life
 * yields an expiry date and a negative one works back to a production date. End-date rules 2 and 3
 * only adjust the forward result, and getCalculationForEnddateNum supplies rule 3's day count from
 * the material's daynumber, or 0 when it is absent.
 */
package kd.scmc.im.helper;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 保质期日期计算：生产日期加保质期得到期日期，到期日期减保质期得生产日期
 */
public class ShelfLifeDateUtil {

	/** 保质期单位：月、年，其余按日 */
	private static final String UNIT_MONTH = "month";
	private static final String UNIT_YEAR = "year";

	/** 到期日计算规则：生产日期+保质期上个月的最后一天 */
	private static final String ENDDATE_RULE_2 = "2";
	/** 到期日计算规则：生产日期+保质期-天数 */
	private static final String ENDDATE_RULE_3 = "3";

	private ShelfLifeDateUtil() {
	}

	/**
	 * 到期日计算规则所用的天数（物料库存信息的 daynumber），未设置为 0
	 */
	public static int getCalculationForEnddateNum(DynamicObject materialInvInfo) {
		if (materialInvInfo == null || !materialInvInfo.containsProperty("daynumber")) {
			return 0;
		}
		return materialInvInfo.getInt("daynumber");
	}

	/**
	 * 按保质期单位把带符号的保质期加到基准日期上：正数由生产日期算到期日期，负数由到期日期反推生产日期
	 *
	 * @param shelfLifeUnit 保质期单位
	 * @param shelfLife 带符号的保质期
	 * @param baseDate 基准日期
	 * @param calculationForEndDate 到期日计算规则
	 * @param calculationForEnddateNum 规则3所减的天数
	 * @return 计算结果
	 */
	public static Date shelflifeDateCal(String shelfLifeUnit, int shelfLife, Date baseDate, String calculationForEndDate,
			int calculationForEnddateNum) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(baseDate);
		boolean forward = shelfLife >= 0;
		// Going backward under rule 3, the subtracted days are added back first, so with 10 days
		// and a 30-day life the production date lands 20 days before the expiry date, mirroring
		// the forward +30 −10.
		if (!forward && ENDDATE_RULE_3.equals(calculationForEndDate)) {
			calendar.add(Calendar.DAY_OF_MONTH, calculationForEnddateNum);
		}
		if (UNIT_YEAR.equals(shelfLifeUnit)) {
			calendar.add(Calendar.YEAR, shelfLife);
		} else if (UNIT_MONTH.equals(shelfLifeUnit)) {
			calendar.add(Calendar.MONTH, shelfLife);
		} else {
			// Any unit other than year or month, including null, counts as days.
			calendar.add(Calendar.DAY_OF_MONTH, shelfLife);
		}
		if (forward && ENDDATE_RULE_2.equals(calculationForEndDate)) {
			// Moving to the 1st and then back one day lands on the last day of the month before
			// the shifted date's month.
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.add(Calendar.DAY_OF_MONTH, -1);
		} else if (forward && ENDDATE_RULE_3.equals(calculationForEndDate)) {
			calendar.add(Calendar.DAY_OF_MONTH, -calculationForEnddateNum);
		}
		return calendar.getTime();
	}
}
