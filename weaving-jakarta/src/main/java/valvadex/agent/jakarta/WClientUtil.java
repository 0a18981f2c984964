package valvadex.agent.jakarta;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfUser;
import valvadex.util.HashUtil;
import valvadex.util.Hexa32;
import valvadex.util.KeyGen;

/**
 * Identifies a browser client through the VALVADEX cookie, a custom cookie or a request header.
 */
public class WClientUtil {
    static Configure conf = Configure.getInstance();
    private static final String VALVADEX_R = "VALVADEX";

    /**
     * Returns the id parsed from an existing VALVADEX cookie. If there is none, it issues a new
     * cookie and returns its id. If the Cookie header has reached
     * trace_user_cookie_limit, it returns defValue and adds no cookie.
     */
    public static long getWCID(HttpServletRequest req, HttpServletResponse res, long defValue) {
        try {
            String cookie = req.getHeader("Cookie");
            if (cookie != null) {
                int start = cookie.indexOf(VALVADEX_R);
                if (start >= 0) {
                    String value = null;
                    int end = cookie.indexOf(';', start);
                    if (end > 0) {
                        // Skips the name and the following '='. "a=1; VALVADEX=xyz; b=2" yields
                        // "xyz".
                        value = cookie.substring(start + VALVADEX_R.length() + 1, end);
                    } else {
                        value = cookie.substring(start + VALVADEX_R.length() + 1);
                    }
                    // If the value cannot be parsed, control continues to the length check and may
                    // issue a fresh cookie.
                    try {
                        return Hexa32.toLong32(value);
                    } catch (Throwable e) {
                    }
                }
                if (cookie.length() >= ConfUser.trace_user_cookie_limit)
                    return defValue;
            }
            long wcid = KeyGen.next();
            Cookie c = new Cookie(VALVADEX_R, Hexa32.toString32(wcid));
            // Integer.MAX_VALUE seconds keeps the cookie for as long as the browser allows.
            c.setMaxAge(Integer.MAX_VALUE);
            c.setPath("/");
            if (ConfUser._has_wclient_cookie_domain)
                c.setDomain(ConfUser.wclient_cookie_domain);
            res.addCookie(c);
            return wcid;
        } catch (Throwable t) {
            Logger.println("A502", 10, t + "");
        }
        return 0;
    }

    /**
     * Returns the text after "key=" up to the next ';' or the end. "k=v; x=y" with key "k" gives
     * "v". Returns null if the key is absent or on any error, such as a null cookie.
     */
    public static String parseCookie(String cookie, String key) {
        try {
            int start = cookie.indexOf(key + "=");
            if (start < 0)
                return null;

            String value = null;
            int end = cookie.indexOf(';', start);
            if (end > 0) {
                value = cookie.substring(start + key.length() + 1, end);
            } else {
                value = cookie.substring(start + key.length() + 1);
            }
            return value;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Returns the hash of the custom cookie's value. Returns 0 if the key is empty, there is no
     * cookie, or the key is not found. The key is searched as a whole name, followed by '='.
     */
    public static long getWCIDCustom(HttpServletRequest req, HttpServletResponse res, String key) {
        if (key == null || key.length() == 0)
            return 0;
        try {
            String cookie = req.getHeader("Cookie");
            if (cookie == null)
                return 0;
            int start = (" " + cookie.replace(';', ' ')).indexOf(" " + key + "=");
            if (start < 0)
                return 0;

            String value = null;
            int end = cookie.indexOf(';', start);
            if (end > 0) {
                value = cookie.substring(start + key.length() + 1, end);
            } else {
                value = cookie.substring(start + key.length() + 1);
            }
            if (value == null)
                return 0;
            return HashUtil.hash(value);
        } catch (Throwable t) {
            Logger.println("A503", 10, t + "");
        }
        return 0;
    }
    /**
     * An absent or empty header gives 0. Otherwise it returns the hash of the header value.
     */
    public static long getWCIDFromHeader(HttpServletRequest req){
        String ticket = req.getHeader(ConfUser.wclient_header_key);
        if(ticket!=null&&ticket.length()>0){
            return HashUtil.hash(ticket);
        }else{
            return 0;
        }
    }
}
