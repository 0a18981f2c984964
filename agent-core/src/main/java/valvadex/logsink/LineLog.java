package valvadex.logsink;

import valvadex.lang.value.MapValue;
import valvadex.util.DateUtil;

/**
 * One structured log line before LogTracer turns it into a LogSinkPack. Field keys ending in ".n"
 * are numeric metrics.
 */
public class LineLog {
	/**
	 * Time is taken when the line is built, not when it is sent; LogTracer replaces it only if it
	 * is not positive.
	 */
	public long time = DateUtil.currentTime();
	public String category;
	public String content;
	public MapValue tags = new MapValue();
	public MapValue fields = new MapValue();
}
