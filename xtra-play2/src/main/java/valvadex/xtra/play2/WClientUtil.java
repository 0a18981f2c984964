/*
 * Derives a numeric web-client id from a Play request, with overloads for the Java
 * Http.RequestHeader and the Scala Request. getWCID parses the VALVADEX cookie value as a Hexa32
 * number and falls back to the given default. getWCIDCustom hashes the value of a configured
 * cookie name, and getWCIDFromHeader hashes a configured header. Both return 0 when there is
 * nothing to use. Throwables in the cookie readers are logged and replaced by the fallback value.
 */
package valvadex.xtra.play2;

import play.api.mvc.Request;
import play.mvc.Http;

import scala.Option;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfUser;
import valvadex.util.HashUtil;
import valvadex.util.Hexa32;

public class WClientUtil {

	static Configure conf = Configure.getInstance();
	/**
	 * Located in the Cookie header by plain substring search, not by parsing cookie names.
	 */
	final static String VALVADEX_R = "VALVADEX";
	
	public static long getWCID(Http.RequestHeader req, long defValue) {
		try {
			String cookie = req.getHeader("Cookie");
			if (cookie == null)
				return defValue;
			// A Cookie header at or above wclient_cookie_limit characters is not searched;
			// defValue is returned.
			if (cookie.length() >= ConfUser.wclient_cookie_limit)
				return defValue;
			// The first occurrence wins, even inside another cookie's name or value.
			int x1 = cookie.indexOf(VALVADEX_R);
			if (x1 < 0)
				return defValue;

			String value = null;
			int x2 = cookie.indexOf(';', x1);
			if (x2 > 0) {
				// The value starts one character past the name, skipping the '='. Example:
				// "VALVADEX=abc; x=1" gives "abc".
				value = cookie.substring(x1 + VALVADEX_R.length() + 1, x2);
			} else {
				value = cookie.substring(x1 + VALVADEX_R.length() + 1);
			}

			try {
				// A value that Hexa32 can't parse gives defValue rather than an exception.
				return Hexa32.toLong32(value);
			} catch (Throwable e) {
				return defValue;
			}
		} catch (Throwable t) {
			Logger.println("A153", 10, t.toString());
			return defValue;
		}
	}

	public static long getWCIDCustom(Http.RequestHeader req, String key) {
		// Without a configured key there is no id, so 0.
		if (key == null || key.length() == 0)
			return 0;
		try{
			String cookie = req.getHeader("Cookie");
			if (cookie == null){
				return 0;
			}
			// The key is matched as a whole cookie name followed by '='.
			int x1 = (" " + cookie.replace(';', ' ')).indexOf(" " + key + "=");
			if (x1 < 0) {
				return 0;
			}
			String value = null;
			int x2 = cookie.indexOf(';', x1);
			if (x2 > 0) {
				value = cookie.substring(x1 + key.length() + 1, x2);
			} else {
				value = cookie.substring(x1 + key.length() + 1);
			}
			if (value == null) {
				return 0;
			}
			// The id is the value's int hash, widened to long.
			return HashUtil.hash(value);
		}catch(Throwable t){
			Logger.println("A154", 10, t.toString());
			return 0;
		}
	}
	
	public static long getWCID(Request req, long defValue) {
		try {
			Option<String> cookie = req.headers().get("Cookie");

			// A missing Cookie header makes cookie.get() throw; the outer catch logs that and
			// returns defValue.
			if (cookie == null || cookie.get() == null)
				return defValue;

			String cookStr = cookie.get();
			if (cookStr.length() >= ConfUser.wclient_cookie_limit)
				return defValue;
			int x1 = cookStr.indexOf(VALVADEX_R);
			if (x1 < 0)
				return defValue;

			String value = null;
			int x2 = cookStr.indexOf(';', x1);
			if (x2 > 0) {
				value = cookStr.substring(x1 + VALVADEX_R.length() + 1, x2);
			} else {
				value = cookStr.substring(x1 + VALVADEX_R.length() + 1);
			}

			try {
				return Hexa32.toLong32(value);
			} catch (Throwable e) {
				return defValue;
			}
		} catch (Throwable t) {
			Logger.println("A153", 10, t.toString());
			return defValue;
		}
	}

	public static long getWCIDCustom(Request req, String key) {
		if (key == null || key.length() == 0)
			return 0;
		try{
			// Unlike the Java overload, this one has no length check before the search.
			Option<String> cookie = req.headers().get("Cookie");

			if (cookie == null || cookie.get() == null)
				return 0;

			String cookStr = cookie.get();
			int x1 = (" " + cookStr.replace(';', ' ')).indexOf(" " + key + "=");
			if (x1 >= 0) {
				String value = null;
				int x2 = cookStr.indexOf(';', x1);
				if (x2 > 0) {
					value = cookStr.substring(x1 + key.length() + 1, x2);
				} else {
					value = cookStr.substring(x1 + key.length() + 1);
				}
				if (value != null) 
					return HashUtil.hash(value);
			}
			if (cookStr.length() < ConfUser.wclient_cookie_limit)
				return 0;
			return 0;
		}catch(Throwable t){
			Logger.println("A154", 10, t.toString());
			return 0;
		}
	}
	public static long getWCIDFromHeader(Http.RequestHeader request) {
		// A missing header gives 0; otherwise the id is the hash of its text.
		String ticket = request.getHeader(ConfUser.wclient_header_key);
		if (ticket != null) {
			return HashUtil.hash(ticket);
		} else {
			return 0;
		}

	}
	
	public static long getWCIDFromHeader(Request request) {
		Option<String> ticket = request.headers().get(ConfUser.wclient_header_key);
		// An empty Option is treated like a missing header and gives 0.
		if (ticket != null && !ticket.isEmpty()) {
			return HashUtil.hash(ticket.get());
		} else {
			return 0;
		}

	}



}
