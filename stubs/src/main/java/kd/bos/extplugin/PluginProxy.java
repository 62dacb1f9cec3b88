// Stand-in for the platform's extension-point proxy: the implementations registered for a point are the classes named,
// one a line, in the class-path resources extpoints/<point>, and those registered at run time; an optional default runs with them.
package kd.bos.extplugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class PluginProxy<T> {
	private static final Map<String, List<Object>> REGISTERED = new ConcurrentHashMap<>();
	private final T defaultPlugin;
	private final List<T> plugins;

	private PluginProxy(T defaultPlugin, List<T> plugins) {
		this.defaultPlugin = defaultPlugin;
		this.plugins = plugins;
	}

	public static <T> PluginProxy<T> create(Class<T> type, String point) {
		return create(null, type, point);
	}

	/** The default plug-in and the registered ones; a registered instance of the default's class is the default itself. */
	public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String point) {
		List<T> plugins = new ArrayList<>();
		try {
			Enumeration<URL> urls = PluginProxy.class.getClassLoader().getResources("extpoints/" + point);
			while (urls.hasMoreElements()) {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8))) {
					for (String line; (line = in.readLine()) != null;) {
						line = line.trim();
						if (line.isEmpty() || defaultPlugin != null && defaultPlugin.getClass().getName().equals(line)) {
							continue;
						}
						plugins.add(type.cast(Class.forName(line).getDeclaredConstructor().newInstance()));
					}
				}
			}
		} catch (IOException | ReflectiveOperationException e) {
			throw new IllegalStateException("extension point " + point, e);
		}
		for (Object plugin : REGISTERED.getOrDefault(point, new ArrayList<>())) {
			if (type.isInstance(plugin)) {
				plugins.add(type.cast(plugin));
			}
		}
		return new PluginProxy<>(defaultPlugin, plugins);
	}

	/** Registers an implementation of the point, as an extension would be deployed. */
	public static void register(String point, Object plugin) {
		REGISTERED.computeIfAbsent(point, p -> new CopyOnWriteArrayList<>()).add(plugin);
	}

	/** Removes every implementation of the point registered at run time. */
	public static void unregister(String point) {
		REGISTERED.remove(point);
	}

	/** The registered plug-ins (not the default). */
	public List<T> getPlugins() {
		return plugins;
	}

	/** Calls the default, then every registered plug-in; their results in that order. */
	public <R> List<R> callAfter(Function<T, R> call) {
		List<R> results = new ArrayList<>();
		if (defaultPlugin != null) {
			results.add(call.apply(defaultPlugin));
		}
		for (T plugin : plugins) {
			results.add(call.apply(plugin));
		}
		return results;
	}

	/** Calls the registered plug-ins in place of the default; the default only when none is registered. */
	public <R> List<R> callReplace(Function<T, R> call) {
		if (plugins.isEmpty()) {
			return callAfter(call);
		}
		List<R> results = new ArrayList<>();
		for (T plugin : plugins) {
			results.add(call.apply(plugin));
		}
		return results;
	}
}
