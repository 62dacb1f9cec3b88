// Stand-in for the platform's distributed lock: locks by key in this JVM's memory.
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public class DLock {
	/** Held keys and the lock holding each. */
	private static final Map<String, DLock> HELD = new HashMap<>();
	private final String key;

	private DLock(String key) {
		this.key = key;
	}

	public static DLock create(String key) {
		return new DLock(key);
	}

	public static DLock create(String key, String description) {
		return new DLock(key);
	}

	/** Fail-fast mode: tryLock does not wait, which is all this stand-in does. */
	public DLock fastMode() {
		return this;
	}

	/** Takes the key unless another lock holds it. */
	public boolean tryLock() {
		synchronized (HELD) {
			DLock holder = HELD.putIfAbsent(key, this);
			return holder == null || holder == this;
		}
	}

	public void unlock() {
		synchronized (HELD) {
			HELD.remove(key, this);
		}
	}
}
