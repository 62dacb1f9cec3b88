// Stand-in for the platform's extension-point proxy: the implementations registered for a point, in registration order.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginProxy<T> {
	private static final Map<String, List<Object>> REGISTERED = new ConcurrentHashMap<>();
	private final List<T> plugins;

	private PluginProxy(List<T> plugins) {
		this.plugins = plugins;
	}

	/** Registers an implementation for the point, as an extension's deployment would. */
	public static void register(String point, Object plugin) {
		REGISTERED.computeIfAbsent(point, p -> new ArrayList<>()).add(plugin);
	}

	/** Removes every implementation of the point. */
	public static void unregister(String point) {
		REGISTERED.remove(point);
	}

	/** The registered implementations of the point that are of the type. */
	public static <T> PluginProxy<T> create(Class<T> type, String point) {
		List<T> plugins = new ArrayList<>();
		for (Object plugin : REGISTERED.getOrDefault(point, new ArrayList<>())) {
			if (type.isInstance(plugin)) {
				plugins.add(type.cast(plugin));
			}
		}
		return new PluginProxy<>(plugins);
	}

	public List<T> getPlugins() {
		return plugins;
	}
}
