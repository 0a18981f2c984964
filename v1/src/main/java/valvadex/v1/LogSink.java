/*
 * Builds a LineLog from a category, content and optional tags, fields and time, then hands it
 * straight to LogTracer.logdirect. Each public trace method does nothing unless
 * ConfLogSink.logsink_logapi_enabled is set. The private putAll helpers skip null tag or field
 * collections.
 */
package valvadex.v1;

import java.util.List;
import java.util.Map;

import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfLogSink;
import valvadex.lang.value.MapValue;
import valvadex.logsink.LineLog;
import valvadex.logsink.fw.LogTracer;

@Weaving 
public class LogSink {

	public static void trace(String category, String content) {
		// Null tags are allowed, because putAll skips a null list.
		trace(category, null, content);
	}

	public static void trace(String category, List<String[]> tags, String content) {
		if (ConfLogSink.logsink_logapi_enabled) {
			LineLog line = new LineLog();
			putAll(line.tags, tags);
			line.category = category;
			line.content = content;
			LogTracer.logdirect(line);
		}
	}

	public static void trace(String category, Map<String, String> tags, Map<String, String> fields, String content) {
		if (ConfLogSink.logsink_logapi_enabled) {
			LineLog line = new LineLog();
			putAll(line.tags, tags);
			putAll(line.fields, fields);
			line.category = category;
			line.content = content;
			LogTracer.logdirect(line);
		}
	}

	public static void trace(long time, String category, Map<String, String> tags, Map<String, String> fields,
			String content) {
		if (ConfLogSink.logsink_logapi_enabled) {
			LineLog line = new LineLog();
			line.time = time;
			putAll(line.tags, tags);
			putAll(line.fields, fields);
			line.category = category;
			line.content = content;
			LogTracer.logdirect(line);
		}
	}

	/**
	 * Each array must hold the key at index 0 and the value at index 1. A shorter array throws
	 * ArrayIndexOutOfBoundsException, and any extra elements are ignored.
	 */
	private static void putAll(MapValue target, List<String[]> tagKeyVal) {
		if (tagKeyVal != null) {
			for (String[] ent : tagKeyVal)
				target.put(ent[0], ent[1]);
		}
	}

	private static void putAll(MapValue target, Map<String, String> map) {
		if (map != null) {
			target.putStringMapAll(map);
		}
	}

	/**
	 * Copies time (0 means the time it is sent), tags, fields, category and content.
	 */
	public static void trace(LogBox log) {
		if (ConfLogSink.logsink_logapi_enabled) {
			LineLog line = new LineLog();
			line.time = log.time;
			putAll(line.tags, log.tags);
			putAll(line.fields, log.fields);
			line.category = log.category;
			line.content = log.content;
			LogTracer.logdirect(line);
		}
	}
}
