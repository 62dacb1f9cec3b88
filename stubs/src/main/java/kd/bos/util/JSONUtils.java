// Stand-in for the platform's JSON utility: parses with fastjson, decimals as Double and whole numbers as Integer or Long; a parse error is an IOException.
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.parser.Feature;

public class JSONUtils {
	public static <T> T cast(String text, Class<T> type) throws IOException {
		try {
			return JSON.parseObject(text, type, JSON.DEFAULT_PARSER_FEATURE & ~Feature.UseBigDecimal.mask);
		} catch (JSONException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
