package valvadex.weaving.v1;

import java.util.Map;

import valvadex.agent.api.weaving.Weaving;

@Weaving
public class LogBox{
	/**
	 * Not read by trace(LogBox); that overload leaves the line's time unset.
	 */
	public long time;
	public String category;
	public long txid;
	public Map<String, String> tags;
	public Map<String, String> fields;
	public String content;
	
}
