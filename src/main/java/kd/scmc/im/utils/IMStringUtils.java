/*
 * Concatenates a start string with each argument's text in order, where a null argument appends
 * "null".
 */
package kd.scmc.im.utils;

/**
 * 字符串工具类
 */
public class IMStringUtils {

	private IMStringUtils() {
	}

	/**
	 * 按顺序拼接字符串及各参数
	 */
	public static String append(String str, Object[] args) {
		StringBuilder builder = new StringBuilder(str);
		for (Object arg : args) {
			builder.append(arg);
		}
		return builder.toString();
	}
}
