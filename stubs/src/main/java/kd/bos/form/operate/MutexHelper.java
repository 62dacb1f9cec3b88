// Stand-in for the platform's network mutex on an entity operation and key: held in memory.
package kd.bos.form.operate;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MutexHelper {
	private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

	/** Takes the mutex; false when it is held already. */
	public static boolean require(String entity, String operation, String pk) {
		return HELD.add(entity + "|" + operation + "|" + pk);
	}

	public static void release(String entity, String operation, String pk) {
		HELD.remove(entity + "|" + operation + "|" + pk);
	}
}
