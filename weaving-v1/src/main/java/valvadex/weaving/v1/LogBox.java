package valvadex.weaving.v1;

import java.util.Map;

import valvadex.agent.api.weaving.Weaving;

@Weaving
public class LogBox{
	/**
	 * The line's time; 0 means the time it is sent.
	 */
	public long time;
	public String category;
	public long txid;
	public Map<String, String> tags;
	public Map<String, String> fields;
	public String content;
	
}
