package kd.scmc.im.utils;

import java.util.Collection;
import java.util.Map;

/**
 * 通用工具
 */
public class CommonUtils {

	private CommonUtils() {
	}

	/**
	 * 为空：null、空集合或空 Map
	 */
	public static boolean isNull(Object obj) {
		if (obj == null) {
			return true;
		}
		if (obj instanceof Map) {
			return ((Map<?, ?>) obj).isEmpty();
		}
		if (obj instanceof Collection) {
			return ((Collection<?>) obj).isEmpty();
		}
		return false;
	}

	public static boolean mapIsEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}
}
