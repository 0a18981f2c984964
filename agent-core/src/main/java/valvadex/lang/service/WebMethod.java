package valvadex.lang.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP method name to the one-byte code sent in TxRecord.http_method.
 */
public class WebMethod {
	public static final Map<String, Byte> names;
	static {
		String[] m = { "GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "PATCH", "TRACE", "CONNECT" };
		Map<String, Byte> t = new HashMap<String, Byte>();
		for (int i = 0; i < m.length; i++) {
			// Codes follow array order, GET=1 through CONNECT=9; reordering the array changes
			// codes already in use.
			t.put(m[i], (byte) (i + 1));
		}
		// Keys are upper case and the lookup is case-sensitive, so "get" finds nothing.
		names = Collections.unmodifiableMap(t);
	}
}
