// Stand-in for the platform's extension-point proxy: calls the implementations registered for a point.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class PluginProxy<T> {
	private static final Map<String, List<Object>> REGISTERED = new ConcurrentHashMap<>();
	private final List<T> plugins = new ArrayList<>();

	@SuppressWarnings("unchecked")
	public static <T> PluginProxy<T> create(Class<T> type, String point) {
		PluginProxy<T> proxy = new PluginProxy<>();
		for (Object plugin : REGISTERED.getOrDefault(point, new ArrayList<>())) {
			if (type.isInstance(plugin)) {
				proxy.plugins.add((T) plugin);
			}
		}
		return proxy;
	}

	/** Registers an implementation of the point, as an extension would be deployed. */
	public static void register(String point, Object plugin) {
		REGISTERED.computeIfAbsent(point, p -> new CopyOnWriteArrayList<>()).add(plugin);
	}

	/** Each implementation's answer, in registration order. */
	public <R> List<R> callReplace(Function<T, R> call) {
		List<R> results = new ArrayList<>();
		for (T plugin : plugins) {
			results.add(call.apply(plugin));
		}
		return results;
	}
}
