// Stand-in for the platform's client view proxy: an entry state per entry key.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class ClientViewProxy implements IClientViewProxy {
	private final Map<String, EntryState> states = new HashMap<>();

	@Override
	public EntryState getEntryState(String entryKey) {
		return states.computeIfAbsent(entryKey, k -> new EntryState());
	}
}
