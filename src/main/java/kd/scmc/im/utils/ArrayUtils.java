/*
 * Provides array helpers that index DynamicObjects by a property value and join several arrays
 * into one new array.
 */
package kd.scmc.im.utils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数组工具
 */
public class ArrayUtils {

	private ArrayUtils() {
	}

	/**
	 * 按属性值（可为路径，如 warehouse.id）将对象数组转为 Map，相同值保留后一个
	 */
	@SuppressWarnings("unchecked")
	public static <K> Map<K, DynamicObject> getDynamicObjectMap(String property, DynamicObject[] objects) {
		Map<K, DynamicObject> map = new LinkedHashMap<>(objects.length);
		for (DynamicObject object : objects) {
			// A later object with the same key replaces the value but keeps the key's first
			// position, and the unchecked cast means a wrong K fails only where the caller reads
			// the keys.
			map.put((K) object.get(property), object);
		}
		return map;
	}

	/**
	 * 依次拼接多个数组
	 */
	@SafeVarargs
	public static <T> T[] concatAll(T[] first, T[]... rest) {
		int length = first.length;
		for (T[] array : rest) {
			length += array.length;
		}
		// copyOf keeps first's runtime element type and sizes the result for all parts, so lengths
		// 2, 3 and 1 give 6.
		T[] result = Arrays.copyOf(first, length);
		int offset = first.length;
		for (T[] array : rest) {
			System.arraycopy(array, 0, result, offset, array.length);
			offset += array.length;
		}
		return result;
	}
}
