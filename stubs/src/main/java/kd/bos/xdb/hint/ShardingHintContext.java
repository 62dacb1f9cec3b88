// Stand-in for the platform's sharding hint: the one store has no shards, so the hint is only held for the thread until closed.
package kd.bos.xdb.hint;

import java.util.Arrays;

public class ShardingHintContext implements AutoCloseable {
	private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();

	private ShardingHintContext() {
	}

	public static ShardingHintContext createAndSet(String table, HintCondition[] conditions) {
		CURRENT.set(table + " " + Arrays.toString(conditions));
		return new ShardingHintContext();
	}

	@Override
	public void close() {
		CURRENT.remove();
	}
}
