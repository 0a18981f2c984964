/*
 * Wraps a Connection proxy that throws SQLException on every call in both detecting connection
 * wrappers, then closes each wrapper. Reflection then reads the wrapper's private object field and
 * LeakableObject's private closed flag on that object, which must be true.
 */
package valvadex.agent.jdbc;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;

import org.junit.Test;

import valvadex.agent.util.LeakableObject;

/**
 * A wrapper's close settles its leak tracker even when the driver's close throws.
 */
public class LeakTrackerCloseTest {

	@Test
	public void closeSettlesTrackerWhenDriverThrows() throws Exception {
		Connection failing = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { Connection.class }, new InvocationHandler() {
					public Object invoke(Object p, Method m, Object[] a) throws Throwable {
						throw new SQLException("close failed");
					}
				});
		// closed is declared on LeakableObject, so it is looked up there once and read from each
		// wrapper's tracker.
		Field closed = LeakableObject.class.getDeclaredField("closed");
		closed.setAccessible(true);
		for (Connection c : new Connection[] { new DetectConnection(failing, 1), new DetectSimpleConnection(failing, 1, 2) }) {
			c.close();
			Field object = c.getClass().getDeclaredField("object");
			object.setAccessible(true);
			// The wrapper's simple class name is the assertion message, so a failure names the
			// wrapper that did not settle.
			assertTrue(c.getClass().getSimpleName(), closed.getBoolean(object.get(c)));
		}
	}
}
