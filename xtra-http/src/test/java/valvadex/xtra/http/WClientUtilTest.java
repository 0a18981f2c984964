package valvadex.xtra.http;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import valvadex.util.HashUtil;

public class WClientUtilTest {

	/** A custom cookie is found only by its whole name. */
	@Test
	public void customCookieByWholeName() {
		// The first cookie's name ends in "JSESSIONID=", so this checks that a match inside a
		// longer name is skipped and the later whole-name cookie is used.
		assertEquals(HashUtil.hash("b"), WClientUtil.getWCIDCustom(request("XJSESSIONID=a; JSESSIONID=b"), null, "JSESSIONID"));
		assertEquals(0, WClientUtil.getWCIDCustom(request("XJSESSIONID=a"), null, "JSESSIONID"));
	}

	/** A browser without the VALVADEX cookie gets one, and the id of this request is the one it will send back. */
	@Test
	public void newCookieIdIsReported() {
		final Cookie[] added = new Cookie[1];
		// The handler casts the first argument to Cookie for every call, so the code under test
		// may only call single-argument methods that take a Cookie, such as addCookie, on this
		// response.
		HttpServletResponse res = proxy(HttpServletResponse.class, (p, m, a) -> added[0] = (Cookie) a[0]);
		long id = WClientUtil.getWCID(request(null), res, 7);
		// Putting "a=1; " first checks that the cookie is found when it is not the first one in
		// the header.
		assertEquals(id, WClientUtil.getWCID(request("a=1; VALVADEX=" + added[0].getValue()), null, 7));
	}

	private static HttpServletRequest request(String cookie) {
		// Every method of this request returns the given string, so it can only stand in for calls
		// that read a String header such as the Cookie header.
		return proxy(HttpServletRequest.class, (p, m, a) -> cookie);
	}

	private static <T> T proxy(Class<T> type, InvocationHandler h) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, h));
	}
}
