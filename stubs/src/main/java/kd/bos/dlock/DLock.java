// Stand-in for the platform's distributed lock: locks by key in memory, owned by the instance that took it.
package kd.bos.dlock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DLock {
	private static final Set<String> HELD = ConcurrentHashMap.newKeySet();
	private final String key;
	private boolean owner;

	private DLock(String key) {
		this.key = key;
	}

	public static DLock create(String key, String description) {
		return new DLock(key);
	}

	public boolean tryLock() {
		owner = owner || HELD.add(key);
		return owner;
	}

	public void unlock() {
		if (owner) {
			HELD.remove(key);
			owner = false;
		}
	}
}
