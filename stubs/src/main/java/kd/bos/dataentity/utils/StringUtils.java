// Stand-in for the platform's string helpers.
package kd.bos.dataentity.utils;

public class StringUtils {
	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	public static boolean isNotEmpty(String text) {
		return !isEmpty(text);
	}

	public static boolean isBlank(Object text) {
		return text == null || text.toString().trim().isEmpty();
	}

	public static boolean isNotBlank(Object text) {
		return !isBlank(text);
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static String join(Object[] items, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			sb.append(i == 0 ? "" : separator).append(items[i]);
		}
		return sb.toString();
	}

	/** The text before the last separator; the whole text when the separator is missing. */
	public static String substringBeforeLast(String text, String separator) {
		int at = text == null || separator == null || separator.isEmpty() ? -1 : text.lastIndexOf(separator);
		return at < 0 ? text : text.substring(0, at);
	}

	public static int countMatches(String text, char c) {
		int count = 0;
		for (int i = 0; text != null && i < text.length(); i++) {
			count += text.charAt(i) == c ? 1 : 0;
		}
		return count;
	}
}
