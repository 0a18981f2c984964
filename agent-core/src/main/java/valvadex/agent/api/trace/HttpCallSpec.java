package valvadex.agent.api.trace;

/**
 * Description of one outgoing HTTP call reported through the API.
 */
public class HttpCallSpec {
	public String host;
	public int port;
	public String url;
	public String driver;
	public long stepId;
	public String parameter;

	/**
	 * Fields not set by a constructor keep Java defaults: null or 0.
	 */
	public HttpCallSpec() {
	}

	public HttpCallSpec(String host, int port, String url) {
		this.host = host;
		this.port = port;
		this.url = url;
	}
}
