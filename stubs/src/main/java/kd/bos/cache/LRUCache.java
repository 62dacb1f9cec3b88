// Stand-in for the platform's LRU cache: an in-memory map that drops the least recently used entry beyond its size.
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class LRUCache<K, V> {
	private final Map<K, V> map;

	public LRUCache(final int size) {
		map = new LinkedHashMap<K, V>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > size;
			}
		};
	}

	public synchronized V get(K key) {
		return map.get(key);
	}

	public synchronized void put(K key, V value) {
		map.put(key, value);
	}
}
