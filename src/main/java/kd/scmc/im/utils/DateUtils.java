/*
 * Provides Calendar-based date arithmetic in the default time zone: shifting by days, truncating
 * to midnight, finding a month's first day and formatting yyyy-MM-dd text.
 */
package kd.scmc.im.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

	private DateUtils() {
	}

	/**
	 * 前一天
	 */
	public static Date reduceOneDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		return calendar.getTime();
	}

	/**
	 * 日期部分（时分秒清零），null 仍为 null
	 */
	public static Date getDate(Date date) {
		if (date == null) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/**
	 * 当天零点
	 */
	public static Date getDayStartTime(Date date) {
		return getDate(date);
	}

	/**
	 * 加减天数
	 */
	public static Date addDay(Date date, int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Calendar rolls over month and year ends, so the 31st plus one day becomes the 1st of the
		// next month.
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return calendar.getTime();
	}

	/**
	 * 后一天
	 */
	public static Date addOneDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		return calendar.getTime();
	}

	/**
	 * 所在月份1号零点
	 */
	public static Date getFirstDayOfMonthByDate(Date date) {
		Calendar calendar = Calendar.getInstance();
		// Truncating first makes the result midnight on the 1st, while a null date reaches setTime
		// and fails there.
		calendar.setTime(getDate(date));
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		return calendar.getTime();
	}

	/**
	 * 日期文本（yyyy-MM-dd），null 为空串
	 */
	public static String getDateString(Date date) {
		// A new formatter is built on every call because SimpleDateFormat instances keep mutable
		// state between calls.
		return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
	}
}
