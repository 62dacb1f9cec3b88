// Stand-in for the platform's text resources: the text given, with the args put in.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {
	/**
	 * The key and project are ignored here, so no translated text is looked up by the key as the
	 * platform does; the given text is always used.
	 */
	public static String loadKDString(String text, String key, String project, Object... args) {
		if (args == null || args.length == 0) {
			return text;
		}
		return text.contains("{0}") ? MessageFormat.format(text.replace("'", "''"), args) : String.format(text, args);
	}
}
