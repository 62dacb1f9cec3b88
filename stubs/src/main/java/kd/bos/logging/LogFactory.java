// Stand-in for the platform's log factory: messages go to java.util.logging, "{}" filled with the args.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
	public static Log getLog(Class<?> type) {
		return getLog(type.getName());
	}

	public static Log getLog(String name) {
		Logger logger = Logger.getLogger(name);
		return new Log() {
			private void log(Level level, String message, Object... args) {
				Throwable error = null;
				StringBuilder sb = new StringBuilder();
				int next = 0;
				String text = String.valueOf(message);
				for (int i = 0; i < text.length(); i++) {
					if (text.startsWith("{}", i) && args != null && next < args.length) {
						sb.append(args[next++]);
						i++;
					} else {
						sb.append(text.charAt(i));
					}
				}
				if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
					error = (Throwable) args[args.length - 1];
				}
				logger.log(level, sb.toString(), error);
			}

			@Override
			public void info(String message, Object... args) {
				log(Level.INFO, message, args);
			}

			@Override
			public void warn(String message, Object... args) {
				log(Level.WARNING, message, args);
			}

			@Override
			public void debug(String message, Object... args) {
				log(Level.FINE, message, args);
			}

			@Override
			public void error(String message, Object... args) {
				log(Level.SEVERE, message, args);
			}

			@Override
			public void error(Throwable e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}

			@Override
			public void warn(Throwable e) {
				logger.log(Level.WARNING, e.getMessage(), e);
			}

			@Override
			public boolean isDebugEnabled() {
				return logger.isLoggable(Level.FINE);
			}
		};
	}
}
