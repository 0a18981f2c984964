/*
 * Plain holder for one log record, which LogSink.trace(LogBox) copies into a LineLog.
 */
package valvadex.v1;

import java.util.Map;

import valvadex.agent.api.weaving.Weaving;

@Weaving
public  class LogBox {
	public long time;
	public String category;
	public long txid;
	public Map<String, String> tags;
	public Map<String, String> fields;
	public String content;
}
