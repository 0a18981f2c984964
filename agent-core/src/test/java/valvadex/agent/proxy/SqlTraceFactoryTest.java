package valvadex.agent.proxy;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;

import org.junit.Test;

import valvadex.agent.trace.sql.ISqlTrace;
import valvadex.agent.trace.sql.TraceSQL;

public class SqlTraceFactoryTest {

	/**
	 * On Java 9+ the JDBC half is defined anew beside the loader of java.sql, while every other
	 * agent class stays the agent's own, and it wraps connections for leak detection.
	 */
	@Test
	public void java9TraceIsTheJdbcPackageDefinedBesideTheGivenLoader() throws Exception {
		// The loader of java.sql: null on Java 8, the platform loader on Java 9 and later.
		ClassLoader parent = Connection.class.getClassLoader();
		ISqlTrace isql = SqlTraceFactory.create(parent);
		ClassLoader loader = isql.getClass().getClassLoader();
		assertNotSame(SqlTraceFactory.java9dummy, isql);
		assertSame(LoaderManager.getSqlTraceLoader(parent), loader);
		// TraceSQL still resolves to the agent's own class, so only the JDBC half is defined anew.
		assertSame(TraceSQL.class, Class.forName(TraceSQL.class.getName(), false, loader));

		Connection inner = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { Connection.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						return null;
					}
				});
		Object wrapped = isql.wrapConnection(inner, 1, 2);
		assertTrue(wrapped instanceof Connection);
		// The wrapper comes from the new loader, so it links against that loader's java.sql.
		assertSame(loader, wrapped.getClass().getClassLoader());
		// An already wrapped connection comes back as it is, not wrapped twice.
		assertSame(wrapped, isql.wrapConnection(wrapped, 1, 2));
	}
}
