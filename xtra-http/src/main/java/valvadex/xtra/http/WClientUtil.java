/*
 * Derives the numeric web-client id that HttpTrace counts for each request. It reads the agent's
 * own cookie, issuing a new random id in a cookie when none is usable, or hashes a named session
 * cookie, or hashes a configured request header. Failures are logged and give id 0. parseCookie
 * serves the request log's cookie lookups.
 */
package valvadex.xtra.http;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfUser;
import valvadex.util.HashUtil;
import valvadex.util.Hexa32;
import valvadex.util.KeyGen;

public class WClientUtil {

	static Configure conf = Configure.getInstance();

	private static final String VALVADEX_R = "VALVADEX";

	/**
	 * Example: for the header "a=1; VALVADEX=xyz; b=2", x1 is 5 and the value runs from 5+6+1=12 up
	 * to the ';' at 15, giving "xyz".
	 */
	public static long getWCID(HttpServletRequest req, HttpServletResponse res, long defValue) {
		try {
			String cookie = req.getHeader("Cookie");
			if (cookie != null) {
				int x1 = cookie.indexOf(VALVADEX_R);
				if (x1 >= 0) {
					String value = null;
					int x2 = cookie.indexOf(';', x1);
					if (x2 > 0) {
						value = cookie.substring(x1 + VALVADEX_R.length() + 1, x2);
					} else {
						value = cookie.substring(x1 + VALVADEX_R.length() + 1);
					}
					try {
						return Hexa32.toLong32(value);
					} catch (Throwable e) {
					}
				}

				// When the stored value is absent or not valid Hexa32, a cookie header at or over
				// the configured limit returns the caller's default instead of adding another
				// cookie.
				if (cookie.length() >= ConfUser.wclient_cookie_limit)
					return defValue;
			}
			// A new random id is issued, and this request reports it too.
			long wcid = KeyGen.next();
			Cookie c = new Cookie(VALVADEX_R, Hexa32.toString32(wcid));
			// A max age of Integer.MAX_VALUE and the path "/" keep the cookie for the whole site;
			// the domain is set only when one is configured.
			c.setMaxAge(Integer.MAX_VALUE);
			c.setPath("/");
			if (ConfUser._has_wclient_cookie_domain) {
				c.setDomain(ConfUser.wclient_cookie_domain);
			}
			res.addCookie(c);
			return wcid;
		} catch (Throwable t) {
			Logger.println("A502",10, "" + t);
			return 0;
		}
	}

	/**
	 * Example: parseCookie("a=1; k=v", "k") finds "k=" at 5 and returns "v". When there is no
	 * match it returns null.
	 */
	public static String parseCookie(String cookie, String key) {
		try {
			int x1 = cookie.indexOf(key + "=");
			if (x1 < 0)
				return null;
			String value = null;
			int x2 = cookie.indexOf(';', x1);
			if (x2 > 0)
				value = cookie.substring(x1 + key.length() + 1, x2);
			else
				value = cookie.substring(x1 + key.length() + 1);
			return value;
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * The key is matched as a whole cookie name followed by '='; the result is the hash of the raw
	 * value.
	 */
	public static long getWCIDCustom(HttpServletRequest req, HttpServletResponse res, String key) {
		if (key == null || key.length() == 0)
			return 0;
		try {
			String cookie = req.getHeader("Cookie");
			if (cookie == null) {
				return 0;
			}
			// Semicolons become spaces and a space is prefixed, so the search matches only right
			// after a separator. The prefix shifts indices by one, so x1 is where the key starts
			// in the original header. Example: "a=1;sid=ab" with key "sid" gives x1 4 and value
			// "ab".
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
			return HashUtil.hash(value);
		} catch (Throwable t) {
			Logger.println("A503",10, "" + t);
			return 0L;
		}
	}

	/**
	 * An absent or empty header gives 0.
	 */
	public static long getWCIDFromHeader(HttpServletRequest req) {
		String ticket = req.getHeader(ConfUser.wclient_header_key);
		if (ticket != null && ticket.length() > 0) {
			return HashUtil.hash(ticket);
		}
		return 0L;
	}
}
