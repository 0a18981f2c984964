package valvadex.agent.asm.logsink;

import java.util.logging.Level;
import java.util.logging.Logger;

import valvadex.agent.conf.ConfLogSink;
import valvadex.logsink.LineLog;
import valvadex.logsink.fw.LogTracer;

/**
 * Called by the woven logging frameworks with each log event: sends it to the log sink under the
 * category configured for its source, when that source is enabled. Never throws into the caller.
 */
public class LogSinkTrace {
	/**
	 * The enabled flag is read on every call, not when the class is woven.
	 */
	public static void logback(String logger, String level, String message) {
		if (ConfLogSink.logsink_logback_enabled)
			send(ConfLogSink.logsink_category_logback, logger, level, message);
	}

	public static void log4j(String logger, String level, String message) {
		if (ConfLogSink.logsink_log4j_enabled)
			send(ConfLogSink.logsink_category_log4j, logger, level, message);
	}

	/**
	 * Only the lines the logger lets through, as DirectJDKLog itself checks.
	 */
	public static void tomcat(Logger logger, Level level, String message) {
		// Nothing thrown here may reach Tomcat's logging call, including failures from isLoggable
		// or getName.
		try {
			if (ConfLogSink.logsink_tomcat_enabled && logger != null && logger.isLoggable(level))
				send(ConfLogSink.logsink_category_tomcat, logger.getName(), level.getName(), message);
		} catch (Throwable t) {
		}
	}

	public static void custom(String message) {
		// A null argument is no line, as the stdout and watched-file readers skip empty ones.
		if (ConfLogSink.logsink_custom_enabled && message != null)
			send(ConfLogSink.logsink_category_custom, null, null, message);
	}

	/**
	 * Every failure while building or sending the line is swallowed, so the woven caller never
	 * sees it.
	 */
	private static void send(String category, String logger, String level, String message) {
		try {
			LineLog line = new LineLog();
			line.category = category;
			line.content = message;
			// A null logger or level leaves the tag out instead of storing a null value.
			if (logger != null)
				line.tags.put("logger", logger);
			if (level != null)
				line.tags.put("level", level);
			LogTracer.send(line);
		} catch (Throwable t) {
		}
	}
}
