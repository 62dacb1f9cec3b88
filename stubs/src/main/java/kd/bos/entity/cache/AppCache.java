// Stand-in for the platform's app cache: one in-memory map per app.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {
	/**
	 * Values are held in this process's memory, unlike the platform's distributed app cache.
	 */
	private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

	public static IAppCache get(String appId) {
		return CACHES.computeIfAbsent(appId, a -> new IAppCache() {
			private final Map<String, Object> values = new ConcurrentHashMap<>();

			@Override
			public void put(String key, Object value) {
				if (value == null) {
					values.remove(key);
				} else {
					values.put(key, value);
				}
			}

			@Override
			public <T> T get(String key, Class<T> type) {
				return type.cast(values.get(key));
			}

			@Override
			public void remove(String key) {
				values.remove(key);
			}
		});
	}
}
