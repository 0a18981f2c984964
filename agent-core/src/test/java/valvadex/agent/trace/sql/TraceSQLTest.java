/*
 * Exercises TraceSQL's static hooks directly, using plain Objects as statements and result sets,
 * and checks what they record on the TraceContext attached in attach. detach removes the context
 * and restores the two configuration values the tests change, because Configure is a shared
 * singleton. steps filters the profile's steps by type, and decrypt turns a parameter message step
 * back into text.
 */
package valvadex.agent.trace.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.agent.ParamSecurity;
import valvadex.agent.trace.SqlParameter;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.ref.BYTE;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.SecureMsgStep;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.step.Step;
import valvadex.notice.TOO_MANY_RECORDS;
import valvadex.util.HashUtil;

public class TraceSQLTest {
	private Configure conf = Configure.getInstance();
	private TraceContext ctx;

	@Before
	public void attach() {
		ctx = new TraceContext(1);
		ctx.resetStartTime();
		TraceContextManager.attach(ctx);
	}

	@After
	public void detach() {
		TraceContextManager.detach();
		conf.profile_error_jdbc_fetch_max = 10000;
		conf.profile_sql_param_enabled = false;
	}

	/**
	 * Keeps the matching steps in recording order, cast to the requested type.
	 */
	static <T extends Step> List<T> steps(TraceContext ctx, Class<T> type) {
		List<T> out = new ArrayList<T>();
		for (Step s : ctx.profile.getSteps()) {
			if (type.isInstance(s))
				out.add(type.cast(s));
		}
		return out;
	}

	static String decrypt(SecureMsgStep m) {
		return new String(ParamSecurity.decrypt(m.value.clone(), new BYTE(), "VALVADEX".getBytes()));
	}

	@Test
	public void normalizeTakesOutLiteralsButNotNames() {
		StringBuilder lits = new StringBuilder();
		String sql = "select t1.col_2, \"A 1\" from t1 where a = 'it''s' and b=-12.5 and c = :p1";
		// The quoted 'it''s' with its doubled quote counts as one literal. In -12.5 only the
		// number is replaced, so the minus stays in the text. The double-quoted name, col_2 and
		// :p1 are left as they are.
		assertEquals("select t1.col_2, \"A 1\" from t1 where a = ? and b=-? and c = :p1",
				TraceSQL.normalize(sql, lits, ","));
		// Literals are joined with the given separator in order of appearance, and the sign of
		// -12.5 is not included.
		assertEquals("'it''s',12.5", lits.toString());
	}

	@Test
	public void oneStepPerExecutionAndNestedCallsAreNotCounted() {
		Object stmt = new Object();
		Object stat = TraceSQL.start(stmt, "update t set a = 1");
		// While the first execution is open on this thread, a second start is refused.
		assertNull("a call inside a traced one is not traced again", TraceSQL.start(stmt, "update t set a = 2"));
		assertEquals(3, TraceSQL.incUpdateCount(3));
		// Both hooks return the count passed in, so the driver's value reaches the caller
		// unchanged.
		assertEquals(3, TraceSQL.executeUpdate(3, stat));

		assertEquals(1, ctx.sql_count);
		assertEquals("a count read inside the execution is not added twice", 3, ctx.jdbc_update_record);
		// Ending the execution clears the current SQL on the context.
		assertNull(ctx.sql);
		List<SqlStepX> sql = steps(ctx, SqlStepX.class);
		assertEquals(1, sql.size());
		assertEquals(HashUtil.hash("update t set a = ?"), sql.get(0).hash);
		assertEquals(0, sql.get(0).error);

		// The nesting guard is released once executeUpdate has ended the first execution.
		assertNotNull("the next statement is traced again", TraceSQL.start(stmt, "select 1"));
	}

	@Test
	public void failureMarksStepAndTransaction() {
		Object stat = TraceSQL.start(new Object(), "select x from y");
		SQLException boom = new SQLException("boom");
		// Ending with an exception is what marks the failure on both the step and the transaction.
		TraceSQL.end(stat, boom);
		SqlStepX step = steps(ctx, SqlStepX.class).get(0);
		assertTrue(step.error != 0);
		assertSame("the driver's exception is the transaction's error", boom, ctx.error.exception);
		assertNull(ctx.sql);
		assertEquals(1, ctx.sql_count);
	}

	@Test
	public void withoutTransactionNothingIsTracedAndValuesPassThrough() {
		TraceContextManager.detach();
		assertNull(TraceSQL.start(new Object(), "select 1"));
		// Without a context, start returns null, and each hook given that null returns its first
		// argument unchanged.
		assertTrue(TraceSQL.execute(true, null));
		int[] n = { 1, 2 };
		assertSame(n, TraceSQL.executeBatch(n, null));
		Object rs = new Object();
		assertSame(rs, TraceSQL.executeQuery(rs, null));
		assertTrue(TraceSQL.rsnext(true, rs));
	}

	@Test
	public void preparedStatementUsesTheSqlItWasBuiltWithAndItsBindValues() {
		conf.profile_sql_param_enabled = true;
		Object pstmt = new Object();
		SqlParameter param = new SqlParameter();
		// prepare stores the SQL in param, and start then takes its text from param instead of a
		// string argument.
		TraceSQL.prepare(pstmt, param, "select * from t where a = ? and b = 'x'");
		TraceSQL.set(param, 1, Integer.valueOf(7));
		Object stat = TraceSQL.start(pstmt, param);
		TraceSQL.execute(true, stat);

		assertEquals(HashUtil.hash("select * from t where a = ? and b = ?"), steps(ctx, SqlStepX.class).get(0).hash);
		assertEquals(1, steps(ctx, SecureMsgStep.class).size());
		// The literal 'x' comes before the bind value 7, in the same order as normalize uses.
		assertEquals("'x',7", decrypt(steps(ctx, SecureMsgStep.class).get(0)));

		TraceSQL.clear(param);
		assertEquals("", param.toString());
	}

	@Test
	public void fetchedRowsAreCountedOncePerResultSet() {
		// A limit of 2 means the 3 rows fetched below exceed it.
		conf.profile_error_jdbc_fetch_max = 2;
		Object rs = new Object();
		Object stat = TraceSQL.start(new Object(), "select a from t");
		assertSame(rs, TraceSQL.executeQuery(rs, stat));
		for (int i = 0; i < 3; i++)
			assertTrue(TraceSQL.rsnext(true, rs));
		// Passing false ends the fetch, and the following close must not report the rows a second
		// time.
		TraceSQL.rsnext(false, rs);
		TraceSQL.rsclose(rs);

		assertEquals(3, ctx.rs_count);
		List<MessageStep> fetch = steps(ctx, MessageStep.class);
		int fetchSteps = 0;
		for (MessageStep m : fetch) {
			if (m.hash == HashUtil.hash("RESULT-SET-FETCH")) {
				fetchSteps++;
				assertEquals(3, m.value);
			}
		}
		assertEquals(1, fetchSteps);
		assertTrue("more rows than profile_error_jdbc_fetch_max is an error",
				ctx.error != null && ctx.error.exception instanceof TOO_MANY_RECORDS);
	}

	@Test
	public void resultSetOfAnUntracedStatementIsCountedFromItsFirstRow() {
		// This result set never went through executeQuery, yet its rows are still counted.
		Object rs = new Object();
		TraceSQL.rsnext(true, rs);
		TraceSQL.rsnext(true, rs);
		TraceSQL.rsclose(rs);
		// A next call after close adds nothing, so the count stays at 2.
		TraceSQL.rsnext(false, rs);
		assertEquals(2, ctx.rs_count);
	}

	@Test
	public void customOpenWithoutCloseIsALeak() {
		TraceSQL.customOpen("a.B.open()V");
		TraceSQL.customOpen("a.B.open()V");
		TraceSQL.customClose("a.B.close()V");
		// Two opens against one close leave 1 leak.
		assertEquals(1, ctx.customLeak);
		TraceSQL.customClose("a.B.close()V");
		TraceSQL.customClose("a.B.close()V");
		// The extra close does not drive the count below 0.
		assertEquals(0, ctx.customLeak);
	}

	@Test
	public void onlyTheOutermostConnectionOpenIsMeasured() {
		Object outer = TraceSQL.dbcOpenStart(1, "ds.getConnection", null);
		// While the outer open is in progress, a nested open is not measured.
		assertNull(TraceSQL.dbcOpenStart(2, "driver.connect", null));
		assertTrue(ctx.db_opening);
		// The failure ends the open state and records the error, so the next open is measured
		// again.
		TraceSQL.dbcOpenError(outer, new SQLException("refused"));
		assertTrue(!ctx.db_opening);
		assertNotNull(ctx.error);
		assertNotNull(TraceSQL.dbcOpenStart(1, "ds.getConnection", null));
	}
}
