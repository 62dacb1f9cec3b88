// Stand-in for the platform's serialization helper: JSON text to an object of the given class.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
	public static <T> T fromJsonString(String json, Class<T> type) {
		return JSON.parseObject(json, type);
	}

	public static String toJsonString(Object value) {
		return com.alibaba.fastjson.JSON.toJSONString(value);
	}
}
