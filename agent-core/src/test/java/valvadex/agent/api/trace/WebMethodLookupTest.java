/*
 * Runs three requests through TxTrace.startHttpTx and endHttpTx with proxy request and response
 * objects, and checks that each adds exactly one record to the MeterService bucket.
 */
package valvadex.agent.api.trace;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

import valvadex.agent.counter.meter.MeterService;

/**
 * A request whose method name WebMethod.names does not hold still ends in a metered record.
 */
public class WebMethodLookupTest {

	/**
	 * Builds a dynamic proxy of the given interface: getMethod returns the given name,
	 * getRequestURI returns "/x", int results are 200, long results 0, and everything else null.
	 */
	private static <T> T fake(Class<T> type, final String method) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				if (m.getName().equals("getMethod"))
					return method;
				if (m.getName().equals("getRequestURI"))
					return "/x";
				if (m.getReturnType() == int.class)
					return 200;
				return m.getReturnType() == long.class ? (Object) 0L : null;
			}
		}));
	}

	@Test
	public void unknownMethodNamesAreMetered() {
		MeterService meter = MeterService.getInstance();
		for (String method : new String[] { "GET", "PROPFIND", "get" }) {
			// Drains the shared bucket first so the count reflects only this request.
			meter.getAndResetBucket();
			TxTrace.endHttpTx(TxTrace.startHttpTx(fake(Request.class, method), fake(Response.class, method)), null);
			// The method name is the assertion message, so a failure shows which name was not
			// metered.
			assertEquals(method, 1, meter.getAndResetBucket().count.get());
		}
	}
}
