/*
 * Turns log calls into LineLog records and hands each one to LogTracer.logdirect. Every trace
 * overload does nothing when ConfLogSink.logsink_logapi_enabled is false, so disabled calls build
 * no record. Tags and fields are merged through the private putAll helpers, which skip null
 * inputs. Only the overloads that take a time, or a LogBox, set line.time.
 */
package valvadex.weaving.v1;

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
		// Delegates with null tags, which putAll skips.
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

	public static void trace(long time, String category, Map<String, String> tags, Map<String, String> fields, String content) {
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
	 * Each array gives the key at index 0 and the value at index 1; an array shorter than two
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static void putAll(MapValue target, List<String[]> tagKeyVal) {
		if (tagKeyVal == null) {
			return;
		}
		for (String[] ent : tagKeyVal) {
			target.put(ent[0], ent[1]);
		}
	}

	private static void putAll(MapValue target, Map<String, String> map) {
		if (map == null) {
			return;
		}
		target.putStringMapAll(map);
	}

	/**
	 * Works like the five-argument overload but reads every value from log, which must not be
	 * null.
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
