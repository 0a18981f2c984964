package valvadex.agent.trace.sql;

import java.io.UnsupportedEncodingException;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.ParamSecurity;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.proxy.SqlTraceFactory;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.stat.StatSql;
import valvadex.agent.trace.BuildPos;
import valvadex.agent.trace.LocalContext;
import valvadex.agent.trace.LogSinkRemoteTrace;
import valvadex.agent.trace.ResultStat;
import valvadex.agent.trace.SqlParameter;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.ref.BYTE;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.SecureMsgStep;
import valvadex.lang.step.SqlStepX;
import valvadex.notice.VALVADEX_ERROR;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntKeyLinkedMap;

/**
 * Static entry points of woven JDBC code and of the statement wrappers (valvadex.agent.jdbc). A
 * start returns a stat (a LocalContext holding the open SqlStepX) that the matching end takes;
 * null means nothing is traced: no transaction, SQL tracing off, or a call nested in a traced one.
 * Every entry point returns the value it was given and never throws. java.sql types are only
 * touched through isql.
 */
public class TraceSQL {
	private static Configure conf = Configure.getInstance();

	/**
	 * Replaced once by AgentTransformer on Java 9+ when the first JDBC class loads, by an
	 * implementation whose loader sees java.sql.
	 */
	public static volatile ISqlTrace isql = SqlTraceFactory.java8;

	/**
	 * SQL text of prepared statements by identity, recorded when they are built.
	 */
	private static IntKeyLinkedMap<String> pstmtSql = new IntKeyLinkedMap<String>(conf.cache_pstmt_size + 1, 1.0f)
			.setMax(conf.cache_pstmt_size);

	private static final String UNKNOWN_SQL = "unknown sql";

	/**
	 * A message step titled title; the title text is (re)sent by hash as needed.
	 */
	private static MessageStep message(TraceContext ctx, String title, String desc) {
		MessageStep m = new MessageStep();
		m.start_time = ctx.getElapsedTime();
		m.hash = HashUtil.hash(title);
		DataTextAgent.MESSAGE.add(m.hash, title);
		m.desc = desc;
		return m;
	}

	// ---- statement execution

	public static Object start(Object stmt) {
		return start(TraceContextManager.getLocalContext(), stmt, null, null);
	}

	public static Object start(Object stmt, SqlParameter param) {
		return start(TraceContextManager.getLocalContext(), stmt, null, param);
	}

	public static Object start(Object stmt, String sql) {
		return start(TraceContextManager.getLocalContext(), stmt, sql, null);
	}

	/**
	 * For the statement wrappers, which know the SQL and their bind values.
	 */
	public static Object start(Object stmt, String sql, SqlParameter param) {
		TraceContext ctx = Configure.PLAY2_ENABLED ? TraceContextManager.getCurrentAsyncContext()
				: TraceContextManager.getLocalContext();
		return start(ctx, stmt, sql, param);
	}

	/**
	 * sql null means a prepared statement: its text is the one recorded by prepare or
	 * prepareInitAttach.
	 */
	static Object start(TraceContext ctx, Object stmt, String sql, SqlParameter param) {
		// An open ctx.sql means a traced execution is already running in this transaction, so a
		// nested one, e.g. a wrapper delegating to the woven driver, is not traced twice.
		if (ctx == null || conf.sql_enabled == false || ctx.sql != null)
			return null;
		try {
			SqlStepX step = new SqlStepX();
			step.start_time = ctx.getElapsedTime();
			// Set first, so SQL run by the driver while the URL is looked up is taken as nested.
			ctx.sql = step;
			if (sql == null)
				sql = stmt == null ? null : pstmtSql.get(System.identityHashCode(stmt));
			if (sql == null)
				sql = UNKNOWN_SQL;

			String text = sql;
			StringBuilder literals = null;
			if (conf.trace_sql_normalize_enabled) {
				literals = new StringBuilder();
				// For example, "select * from t where id = 10 and n = 'a'" becomes "select * from
				// t where id = ? and n = ?", with literals "10", separator, "'a'".
				text = normalize(sql, literals, conf.sql_param_separator);
			}
			// Hashing the normalised text gives one hash for runs that differ only in literals.
			step.hash = HashUtil.hash(text);
			DataTextAgent.SQL.add(step.hash, text);
			step.dbc = dbc(stmt, false);
			// Kept for result sets reached later through getResultSet or untraced statements.
			ctx.executed_sqlhash = step.hash;
			ctx.sqlText = text;

			BuildPos.profileSqlPos(step, sql);
			ctx.profile.push(step);
			params(ctx, step, literals, param);
			return new LocalContext(ctx, step);
		} catch (Throwable t) {
			// Cleared so later statements of this transaction are not taken as nested.
			ctx.sql = null;
			Logger.println("A130", 10, t);
		}
		return null;
	}

	/**
	 * The JDBC URL hash of a statement or ResultSet; 0 when it cannot be had.
	 */
	private static int dbc(Object o, boolean resultSet) {
		if (o == null)
			return 0;
		try {
			return resultSet ? isql.getUrlHashFromResultSet(o) : isql.getUrlHashFromStatement(o);
		} catch (Throwable t) {
			return 0;
		}
	}

	public static boolean execute(boolean b, Object stat) {
		// execute's boolean is not a row count, so nothing is added to updated records.
		end(stat, null, 0);
		return b;
	}

	public static int executeUpdate(int n, Object stat) {
		end(stat, null, n);
		return n;
	}

	public static int[] executeBatch(int[] n, Object stat) {
		int sum = 0;
		// JDBC's negative codes (SUCCESS_NO_INFO, EXECUTE_FAILED) are skipped. For example, {1,
		// -2, 3} counts 4.
		for (int i = 0; n != null && i < n.length; i++) {
			if (n[i] > 0)
				sum += n[i];
		}
		end(stat, null, sum);
		return n;
	}

	/**
	 * End of executeQuery: the returned ResultSet (unchanged) starts to be counted as fetched.
	 */
	public static Object executeQuery(Object rs, Object stat) {
		// The step is ended first, so fetch time is not counted as execution time.
		end(stat, null, 0);
		if (stat != null && rs != null) {
			LocalContext lctx = (LocalContext) stat;
			SqlStepX step = (SqlStepX) lctx.step;
			fetchStart(lctx.context, rs, step.hash, step.dbc);
		}
		return rs;
	}

	/**
	 * Catch-all of a traced execute: the statement failed with thr, which the caller rethrows.
	 */
	public static void end(Object stat, Throwable thr) {
		end(stat, thr, 0);
	}

	private static void end(Object stat, Throwable thr, int updated) {
		if (stat == null)
			return;
		try {
			LocalContext lctx = (LocalContext) stat;
			TraceContext ctx = lctx.context;
			SqlStepX step = (SqlStepX) lctx.step;
			// Clamped so a negative elapsed time is never added to the totals.
			step.elapsed = Math.max(0, ctx.getElapsedTime() - step.start_time);
			ctx.sql_count++;
			ctx.sql_time += step.elapsed;
			ctx.sql = null;
			ctx.sqlText = null;

			if (thr != null) {
				ErrorArg arg = new ErrorArg();
				arg.exception = thr;
				arg.message = thr.getMessage();
				arg.setTraceCtx(ctx);
				arg.appendSql(step.hash);
				step.error = StatError.getInstance().addError(arg);
			} else if (step.elapsed > conf.profile_error_sql_time_max) {
				ErrorArg arg = new ErrorArg();
				arg.exception = VALVADEX_ERROR.slow_sql;
				arg.message = VALVADEX_ERROR.slow_sql.getMessage();
				arg.setTraceCtx(ctx);
				arg.appendSql(step.hash);
				step.error = StatError.getInstance().addError(arg);
			}
			StatSql.getInstance().addSqlTime(ctx.service_hash, step.dbc, step.hash, step.elapsed, step.error != 0);

			ctx.profile.pop(step);
			if (updated > 0)
				updated(ctx, updated);
		} catch (Throwable t) {
			Logger.println("A131", 10, t);
		}
	}

	/**
	 * getUpdateCount(): the count is added to the transaction's updated records, unless a traced
	 * execution is running (drivers call it inside executeUpdate, whose end counts the result).
	 */
	public static int incUpdateCount(int n) {
		return incUpdateCount(TraceContextManager.getLocalContext(), n);
	}

	static int incUpdateCount(TraceContext ctx, int n) {
		if (ctx != null && n > 0 && ctx.sql == null)
			updated(ctx, n);
		return n;
	}

	private static void updated(TraceContext ctx, int n) {
		ctx.jdbc_update_record += n;
		if (conf.profile_update_count) {
			MessageStep m = message(ctx, "UPDATE-COUNT", Integer.toString(n));
			m.value = n;
			ctx.profile.add(m);
		}
	}

	// ---- prepared statements and their bind values

	/**
	 * End of a prepared statement's constructor (pre_main): records its SQL text.
	 */
	public static void prepare(Object stmt, SqlParameter param, String sql) {
		prepareInitAttach(stmt, sql);
	}

	public static void prepareInitAttach(Object stmt, String sql) {
		if (stmt == null || sql == null)
			return;
		// Looked up by the same identity hash in start when no SQL text is passed.
		pstmtSql.put(System.identityHashCode(stmt), sql);
		if (conf._profile_prepare_sql) {
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx != null)
				ctx.profile.add(message(ctx, "PREPARE", sql));
		}
	}

	/**
	 * A bind setter: the value is kept only when parameters are profiled or sampled.
	 */
	public static void set(SqlParameter param, int index, Object value) {
		if (param != null && (conf.profile_sql_param_enabled || conf.sql_param_sample_enabled))
			param.put(index, value);
	}

	public static void clear(SqlParameter param) {
		if (param != null)
			param.clear();
	}

	/**
	 * The literals taken out by normalisation and the bind values go into the profile, hidden
	 * with the parameter key, and one sample per SQL text goes out as SQL_PARAM text.
	 */
	private static void params(TraceContext ctx, SqlStepX step, StringBuilder literals, SqlParameter param) {
		if (conf.profile_sql_param_enabled == false && conf.sql_param_sample_enabled == false)
			return;
		// Empty literals or bind values count as absent, and with both absent nothing is profiled
		// or sampled.
		String lit = literals == null || literals.length() == 0 ? null : literals.toString();
		String bind = param == null ? null : param.toString();
		if (bind != null && bind.length() == 0)
			bind = null;
		if (lit == null && bind == null)
			return;
		if (conf.profile_sql_param_enabled) {
			SecureMsgStep m = new SecureMsgStep();
			m.start_time = step.start_time;
			m.hash = step.hash;
			BYTE crc = new BYTE();
			// Joined as literals, separator, bind values when both are present.
			String all = lit == null ? bind : bind == null ? lit : lit + conf.sql_param_separator + bind;
			m.value = ParamSecurity.encrypt(bytes(all), crc);
			m.crc = crc.value;
			ctx.profile.add(m);
		}
		if (conf.sql_param_sample_enabled) {
			// Literals and bind values are encrypted separately here, unlike the joined profile
			// value.
			DataTextAgent.SQL_PARAM.add(step.hash, ParamSecurity.keyHash, encrypt(lit), encrypt(bind));
		}
	}

	private static byte[] encrypt(String s) {
		return s == null ? null : ParamSecurity.encrypt(bytes(s), new BYTE());
	}

	private static byte[] bytes(String s) {
		String enc = conf.profile_sql_param_encoding;
		try {
			// A null or empty encoding means UTF-8. An unsupported name falls back to the platform
			// default.
			return s.getBytes(enc == null || enc.length() == 0 ? "UTF-8" : enc);
		} catch (UnsupportedEncodingException e) {
			return s.getBytes();
		}
	}

	/**
	 * Replaces the literals of sql (quoted strings, and numbers that are not part of a name) by
	 * '?', appending each one to literals. Quoted names are kept as they are.
	 */
	static String normalize(String sql, StringBuilder literals, String separator) {
		int n = sql.length();
		StringBuilder out = new StringBuilder(n);
		int i = 0;
		while (i < n) {
			char c = sql.charAt(i);
			int j;
			if (c == '\'') {
				j = i + 1;
				while (j < n) {
					if (sql.charAt(j) == '\'') {
						// '' inside a string is an escaped quote
						if (j + 1 < n && sql.charAt(j + 1) == '\'') {
							j += 2;
							continue;
						}
						break;
					}
					j++;
				}
				// Takes in the closing quote. An unterminated string runs to the end of the SQL.
				// For example, 'it''s' is one literal.
				j = Math.min(j + 1, n);
			} else if (c >= '0' && c <= '9' && (i == 0 || isNamePart(sql.charAt(i - 1)) == false)) {
				j = i + 1;
				while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || sql.charAt(j) == '.'))
					j++;
			} else if (c == '"' || c == '`') {
				// Quoted names are copied unchanged. An unterminated one is copied to the end.
				j = sql.indexOf(c, i + 1);
				j = j < 0 ? n : j + 1;
				out.append(sql, i, j);
				i = j;
				continue;
			} else {
				out.append(c);
				i++;
				continue;
			}
			// The separator goes only between literals, never before the first one.
			if (literals.length() > 0)
				literals.append(separator);
			literals.append(sql, i, j);
			out.append('?');
			i = j;
		}
		return out.toString();
	}

	private static boolean isNamePart(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#' || c == '@' || c == ':' || c == '.';
	}

	// ---- result sets

	/**
	 * End of getResultSet(): the ResultSet (unchanged) is counted as fetched from the SQL last
	 * executed in this transaction.
	 */
	public static Object getResultSet(Object rs) {
		return getResultSet(TraceContextManager.getLocalContext(), rs);
	}

	static Object getResultSet(TraceContext ctx, Object rs) {
		if (ctx == null || rs == null)
			return rs;
		try {
			// Skipped when this ResultSet is already being counted. After fetchEnd its entry is
			// null, so a later getResultSet starts counting it again.
			if (ctx.working_rs != rs && ctx.resultsql.get(System.identityHashCode(rs)) == null)
				fetchStart(ctx, rs, ctx.executed_sqlhash, dbc(rs, true));
		} catch (Throwable t) {
			Logger.println("A132", 10, t);
		}
		return rs;
	}

	private static void fetchStart(TraceContext ctx, Object rs, int sqlhash, int dbc) {
		ResultStat rstat = new ResultStat(sqlhash, dbc);
		ctx.resultsql.put(System.identityHashCode(rs), rstat);
		ctx.working_rs = rs;
		ctx.working_rstat = rstat;
	}

	/**
	 * ResultSet.next(): a true result is one fetched row; false ends the fetch.
	 */
	public static boolean rsnext(boolean b, Object rs) {
		return rsnext(TraceContextManager.getLocalContext(), b, rs);
	}

	static boolean rsnext(TraceContext ctx, boolean b, Object rs) {
		if (ctx == null || rs == null)
			return b;
		try {
			ResultStat rstat = findFetch(ctx, rs);
			if (rstat == null) {
				// a ResultSet whose statement was not traced: counted from its first row
				if (b == false)
					return b;
				fetchStart(ctx, rs, ctx.executed_sqlhash, dbc(rs, true));
				rstat = ctx.working_rstat;
			}
			if (b) {
				rstat.count++;
				ctx.rs_count++;
				// Equality means the error is raised once per ResultSet, at the first row past the
				// limit. For example, with a max of 10000 it is raised at row 10001.
				if (rstat.count == conf.profile_error_jdbc_fetch_max + 1)
					tooManyRecords(ctx, rstat);
			} else {
				fetchEnd(ctx, rs, rstat);
			}
		} catch (Throwable t) {
			Logger.println("A133", 10, t);
		}
		return b;
	}

	public static void rsclose(Object rs) {
		rsclose(TraceContextManager.getLocalContext(), rs);
	}

	static void rsclose(TraceContext ctx, Object rs) {
		if (ctx == null || rs == null)
			return;
		try {
			ResultStat rstat = findFetch(ctx, rs);
			if (rstat != null)
				fetchEnd(ctx, rs, rstat);
		} catch (Throwable t) {
			Logger.println("A133", 10, t);
		}
	}

	private static ResultStat findFetch(TraceContext ctx, Object rs) {
		// working_rs caches the last ResultSet, sparing a map lookup on every next().
		if (ctx.working_rs == rs)
			return ctx.working_rstat;
		ResultStat rstat = ctx.resultsql.get(System.identityHashCode(rs));
		if (rstat != null) {
			ctx.working_rs = rs;
			ctx.working_rstat = rstat;
		}
		return rstat;
	}

	/**
	 * Once per ResultSet: its fetch time goes to the transaction and a step tells the rows.
	 */
	private static void fetchEnd(TraceContext ctx, Object rs, ResultStat rstat) {
		// Set to null so a later close of the same ResultSet finds nothing and does not end it
		// twice.
		ctx.resultsql.put(System.identityHashCode(rs), null);
		if (ctx.working_rs == rs) {
			ctx.working_rs = null;
			ctx.working_rstat = null;
		}
		long elapsed = Math.max(0, DateUtil.currentTime() - rstat.start);
		ctx.rs_time += elapsed;

		MessageStep m = message(ctx, "RESULT-SET-FETCH", "#fetch=" + rstat.count);
		// The step is moved back by the fetch time so it spans the fetch. For example, ending at
		// 500 ms after a 120 ms fetch, it starts at 380, clamped at 0.
		m.start_time = Math.max(0, m.start_time - (int) elapsed);
		m.time = (int) elapsed;
		m.value = rstat.count;
		ctx.profile.add(m);
	}

	private static void tooManyRecords(TraceContext ctx, ResultStat rstat) {
		ErrorArg arg = new ErrorArg();
		arg.exception = VALVADEX_ERROR.too_many_records;
		arg.message = VALVADEX_ERROR.too_many_records.getMessage() + " (more than " + conf.profile_error_jdbc_fetch_max
				+ " rows)";
		arg.setTraceCtx(ctx);
		arg.appendSql(rstat.sqlhash);
		StatError.getInstance().addError(arg);
	}

	// ---- connection opening

	private static ThreadLocal<Boolean> notxOpening = new ThreadLocal<Boolean>();

	/**
	 * Start of a method returning a Connection (DataSource.getConnection, Driver.connect, ...).
	 * Only the outermost of nested opens is measured.
	 */
	public static Object dbcOpenStart(int hash, String name, Object _this) {
		return dbcOpenStart(TraceContextManager.getLocalContext(), hash, name, _this);
	}

	static Object dbcOpenStart(TraceContext ctx, int hash, String name, Object _this) {
		try {
			if (ctx == null) {
				// outside a transaction the connection is only wrapped, when so configured
				if (conf.trace_dbc_wrap_enabled == false || conf.trace_dbc_wrap_notx_enabled == false
						|| notxOpening.get() != null)
					return null;
				notxOpening.set(Boolean.TRUE);
				// A LocalContext without a transaction tells dbcOpenEnd to only clear the guard
				// and wrap.
				return new LocalContext();
			}
			// Nested opens, such as a DataSource calling Driver.connect, return null, so only the
			// outermost is measured and wrapped.
			if (ctx.db_opening)
				return null;
			ctx.db_opening = true;
			MethodStepX step = new MethodStepX();
			step.start_time = ctx.getElapsedTime();
			step.hash = hash;
			BuildPos.profileMethodPos(step, name);
			ctx.profile.push(step);
			return new LocalContext(ctx, step);
		} catch (Throwable t) {
			Logger.println("A134", 10, t);
		}
		return null;
	}

	/**
	 * The opened connection, wrapped for leak detection when trace_dbc_wrap_enabled.
	 */
	public static Object dbcOpenEnd(Object conn, Object stat) {
		if (stat == null)
			return conn;
		try {
			LocalContext lctx = (LocalContext) stat;
			TraceContext ctx = lctx.context;
			// The guard and the step are closed before the URL lookup, so a failure there leaves
			// neither open.
			if (ctx == null)
				notxOpening.set(null);
			else
				dbcOpenDone(ctx, (MethodStepX) lctx.step);
			if (conn == null)
				return null;
			int dbc = isql.getURLHashFromConnection(conn);
			LogSinkRemoteTrace.dbcOk(dbc);
			if (conf.trace_dbc_wrap_enabled)
				return isql.wrapConnection(conn, dbc, ctx == null ? 0 : ctx.service_hash);
		} catch (Throwable t) {
			Logger.println("A134", 10, t);
		}
		return conn;
	}

	public static void dbcOpenError(Object stat, Throwable thr) {
		if (stat == null)
			return;
		try {
			LocalContext lctx = (LocalContext) stat;
			TraceContext ctx = lctx.context;
			// Reported to the remote trace even when no transaction is open.
			LogSinkRemoteTrace.dbcError(String.valueOf(thr));
			if (ctx == null) {
				notxOpening.set(null);
				return;
			}
			dbcOpenDone(ctx, (MethodStepX) lctx.step);
			ErrorArg arg = new ErrorArg();
			// A null throwable is recorded as connection_open_fail.
			arg.exception = thr == null ? VALVADEX_ERROR.connection_open_fail : thr;
			arg.message = thr == null ? null : thr.getMessage();
			arg.setTraceCtx(ctx);
			StatError.getInstance().addError(arg);
		} catch (Throwable t) {
			Logger.println("A134", 10, t);
		}
	}

	private static void dbcOpenDone(TraceContext ctx, MethodStepX step) {
		step.elapsed = Math.max(0, ctx.getElapsedTime() - step.start_time);
		ctx.dbc_time += step.elapsed;
		ctx.db_opening = false;
		ctx.profile.pop(step);
	}

	// ---- custom open/close pairs (profile_custom_leak_enabled)

	/**
	 * A configured "open" method ran: the transaction ends with a custom_leak error unless a
	 * configured "close" method balances it.
	 */
	public static void customOpen(String method) {
		customOpen(TraceContextManager.getLocalContext(), method);
	}

	static void customOpen(TraceContext ctx, String method) {
		if (ctx == null || conf.profile_custom_leak_enabled == false)
			return;
		ctx.customLeak++;
		ctx.profile.add(message(ctx, "CUSTOM-OPEN", method));
	}

	public static void customClose(String method) {
		customClose(TraceContextManager.getLocalContext(), method);
	}

	static void customClose(TraceContext ctx, String method) {
		if (ctx == null || conf.profile_custom_leak_enabled == false)
			return;
		// Never goes below zero, so an extra close does not offset a later open.
		if (ctx.customLeak > 0)
			ctx.customLeak--;
		ctx.profile.add(message(ctx, "CUSTOM-CLOSE", method));
	}
}
