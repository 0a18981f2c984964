/*
 * Runs SQL through DetectSimpleConnection over a driver built from dynamic proxies and checks what
 * the trace context records. attach turns on wrapper tracing and bind-value profiling and attaches
 * a fresh TraceContext to the thread. detach undoes both, because Configure is a shared singleton.
 * The fake driver logs every call in driverCalls, so the test can confirm that the wrapper passes
 * bind values on to the driver.
 */
package valvadex.agent.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.agent.ParamSecurity;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.ref.BYTE;
import valvadex.lang.step.SecureMsgStep;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.step.Step;
import valvadex.util.HashUtil;

/**
 * SQL traced through the statement wrappers of a wrapping connection, over a fake driver.
 */
public class WrStatementTest {
	private Configure conf = Configure.getInstance();
	private TraceContext ctx;
	/**
	 * Each entry is the method name, followed by its arguments in Arrays.toString form when there
	 * are any, for example setInt[1, 7].
	 */
	private List<String> driverCalls = new ArrayList<String>();

	@Before
	public void attach() {
		conf.trace_sql_wrapper_enabled = true;
		conf.profile_sql_param_enabled = true;
		ctx = new TraceContext(1);
		ctx.resetStartTime();
		TraceContextManager.attach(ctx);
	}

	@After
	public void detach() {
		TraceContextManager.detach();
		conf.trace_sql_wrapper_enabled = false;
		conf.profile_sql_param_enabled = false;
	}

	/**
	 * A driver object of the given interface: getConnection answers conn, getURL a fixed URL,
	 * executeUpdate 2.
	 */
	private <T> T fake(final Class<T> type, final Connection[] conn) {
		// Metadata and statements are made by recursive calls that share the same conn array, so
		// all of them lead back to one raw connection. Other methods answer false or 0 for boolean
		// or int returns and null for everything else.
		return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
						String n = m.getName();
						driverCalls.add(n + (a == null ? "" : java.util.Arrays.toString(a)));
						if (n.equals("getConnection"))
							return conn[0];
						if (n.equals("getMetaData"))
							return fake(DatabaseMetaData.class, conn);
						if (n.equals("getURL"))
							return "jdbc:fake:db?user=x";
						if (n.equals("prepareStatement"))
							return fake(PreparedStatement.class, conn);
						if (n.equals("createStatement"))
							return fake(Statement.class, conn);
						if (n.equals("executeUpdate"))
							return 2;
						if (m.getReturnType() == boolean.class)
							return false;
						if (m.getReturnType() == int.class)
							return 0;
						return null;
					}
				}));
	}

	private Connection connection() {
		// The proxy must exist before it can be its own getConnection answer, so it is stored in a
		// one-element array that the handler reads later.
		Connection[] raw = new Connection[1];
		raw[0] = fake(Connection.class, raw);
		return new DetectSimpleConnection(raw[0], 0, 0);
	}

	/**
	 * Keeps the profile's steps of the given type in recording order.
	 */
	private List<Step> steps(Class<?> type) {
		List<Step> out = new ArrayList<Step>();
		for (Step s : ctx.profile.getSteps()) {
			if (type.isInstance(s))
				out.add(s);
		}
		return out;
	}

	@Test
	public void preparedStatementReportsItsSqlAndBindValues() throws SQLException {
		Connection con = connection();
		PreparedStatement ps = con.prepareStatement("update t set a = ? where b = ? and c = 5");
		assertTrue(ps instanceof WrPreparedStatement);
		ps.setInt(1, 7);
		ps.setString(2, "z");
		assertEquals(2, ps.executeUpdate());
		// The wrapper, not the raw driver connection, is what callers get back.
		assertSame("callers stay on the wrapping connection", con, ps.getConnection());
		assertTrue(driverCalls.contains("setInt[1, 7]") && driverCalls.contains("setString[2, z]"));

		List<Step> sql = steps(SqlStepX.class);
		assertEquals(1, sql.size());
		SqlStepX step = (SqlStepX) sql.get(0);
		// The literal 5 is also replaced by ?, so the hash covers the fully parameterized text.
		assertEquals(HashUtil.hash("update t set a = ? where b = ? and c = ?"), step.hash);
		// The hashed database name is the URL without its ?user=x query part.
		assertEquals(HashUtil.hash("jdbc:fake:db"), step.dbc);
		assertEquals(1, ctx.sql_count);
		// The count 2 comes from the fake driver's executeUpdate.
		assertEquals(2, ctx.jdbc_update_record);

		// The literal comes first, then the bind values in index order, with the string value
		// quoted.
		assertEquals("5,7,'z'", params(0));

		ps.clearParameters();
		ps.executeUpdate();
		assertEquals("after clearParameters only the literal is left", "5", params(1));
	}

	/**
	 * Returns the i-th parameter message step as text; decrypt works on a copy of the step's
	 * bytes.
	 */
	private String params(int i) {
		SecureMsgStep m = (SecureMsgStep) steps(SecureMsgStep.class).get(i);
		return new String(ParamSecurity.decrypt(m.value.clone(), new BYTE(), "VALVADEX".getBytes()));
	}
}
