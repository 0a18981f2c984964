/*
 * Holds request header, request cookie and response header names and values in separate key and
 * value arrays.
 */
package valvadex.agent.trace;

public class HttpLog {
	public String req_header_key[];
	public String req_header_value[];
	public String req_cookie_key[];
	public String req_cookie_value[];
	public String resp_header_key[];
	public String resp_header_value[];

}
