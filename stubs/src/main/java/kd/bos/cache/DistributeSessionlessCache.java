// Stand-in for the platform's distributed cache: one in-memory map per region.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
	/**
	 * Per process here; the platform's cache is shared between processes.
	 */
	private static final Map<String, DistributeSessionlessCache> REGIONS = new ConcurrentHashMap<>();
	private final Map<String, String> values = new ConcurrentHashMap<>();

	public static DistributeSessionlessCache region(String region) {
		return REGIONS.computeIfAbsent(region, r -> new DistributeSessionlessCache());
	}

	public void put(String key, String value) {
		values.put(key, value);
	}

	public String get(String key) {
		return values.get(key);
	}

	public void remove(String key) {
		values.remove(key);
	}
}
