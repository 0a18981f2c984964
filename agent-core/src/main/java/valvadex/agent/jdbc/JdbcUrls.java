/*
 * Resolves a JDBC connection, statement or result set to an int hash of its connection URL,
 * registering each new URL text through DataTextAgent.dbc. Connection lookups cache in the weak
 * map cons, and raw URL strings cache in the bounded table keyed by String.hashCode. A static
 * reset callback clears both caches. A result of 0 means unknown.
 */
package valvadex.agent.jdbc;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import valvadex.agent.Configure;
import valvadex.agent.data.DataTextAgent;
import valvadex.lang.value.TextValue;
import valvadex.util.HashUtil;
import valvadex.util.IntIntLinkedMap;

/**
 * Maps a connection, or a URL string, to the hash of its JDBC URL. Connections are held weakly;
 * the URL string map is bounded by sql_dbc_hash_max.
 */
public class JdbcUrls {
	static {
		// The reset re-reads sql_dbc_hash_max after clearing, so a changed limit applies to the
		// emptied table.
		DataTextAgent.resets.put(JdbcUrls.class.getName(), new Runnable() {
			public void run() {
				table.clear();
				cons.clear();
				table.setMax(Configure.getInstance().sql_dbc_hash_max);
			}
		});
	}

	static IntIntLinkedMap table = new IntIntLinkedMap(5001, 1.0f).setMax(Configure.getInstance().sql_dbc_hash_max);
	static Map<Connection, Integer> cons = Collections.synchronizedMap(new WeakHashMap<Connection, Integer>());
	/**
	 * Non-null while a thread is inside getURL(Connection); a nested call returns null, which
	 * gives hash 0, instead of recursing.
	 */
	private static ThreadLocal<String> reent = new ThreadLocal<String>();

	private static Configure conf = Configure.getInstance();

	public static int getURL(ResultSet rs) {
		try {
			// Any failure on the way to the connection, including a null statement, yields 0.
			return getURLHash(rs.getStatement().getConnection());
		} catch (Throwable e) {
			return 0;
		}
	}

	public static int getURL(Statement stmt) {
		try {
			return getURLHash(stmt.getConnection());
		} catch (Throwable e) {
			return 0;
		}
	}

	public static int getURL(Statement stmt, TextValue conName) {
		try {
			Connection con = stmt.getConnection();
			// The class name is stored before hashing, so conName is filled even when the hash
			// comes back 0.
			conName.value = con.getClass().getName();
			return getURLHash(con);
		} catch (Throwable e) {
			return 0;
		}
	}

	/**
	 * A hash of 0 means unknown; it is never cached, so lookup is retried on the next call.
	 */
	public static int getURLHash(Connection con) {
		if (con == null)
			return 0;
		try {
			Integer cached = cons.get(con);
			if (cached != null)
				return cached;
			String url = getURL(con);
			if (url == null)
				return 0;
			int dbc_hash = HashUtil.hash(url);
			DataTextAgent.dbc(dbc_hash, url);
			// Caching happens only after dbc succeeds; if it throws, the catch returns 0 and the
			// next call retries.
			cons.put(con, dbc_hash);
			return dbc_hash;
		} catch (Throwable e) {
			return 0;
		}
	}

	private static String getURL(Connection con) throws SQLException {
		if (conf.jdbc_url_enabled == false)
			return con.getClass().getName();

		// guards against re-entry while the driver itself resolves metadata
		if (reent.get() != null)
			return null;
		String url;
		try {
			reent.set("url");
			// The reflective host-spec path returns its text untrimmed; any failure falls through
			// to the metadata URL.
			if (conf.jdbc_edb_multi_url_enabled) {
				try {
					Object o = call(con, "getQueryExecutor");
					Object hostSpec = call(o, "getHostSpec");
					return hostSpec.toString();
				} catch (Throwable t) {
				}
			}
			url = con.getMetaData().getURL();
			if (url == null) {
				// Every connection whose metadata URL is null shares the hash of "jdbc".
				return "jdbc";
			}
			return trim(url);
		} finally {
			reent.set(null);
		}

	}

	private static String trim(String url) {
		char[] chars = url.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			switch (chars[i]) {
			case '?':
			case ';':
				return new String(chars, 0, i);
			}
		}
		return url;

	}

	/**
	 * Keyed by String.hashCode of the URL.
	 */
	public static int getURLHashDummy(String url) {
		if (url == null)
			return 0;
		int con_hash = url.hashCode();
		// A stored 0 cannot be told apart from a miss, so it is always recomputed.
		int dbc_hash = table.get(con_hash);
		if (dbc_hash != 0)
			return dbc_hash;
		try {
			dbc_hash = HashUtil.hash(url);
			DataTextAgent.dbc(dbc_hash, url);
			table.put(con_hash, dbc_hash);
			return dbc_hash;
		} catch (Throwable e) {
			return 0;
		}
	}

	private static Object call(Object o, String method) throws Exception {
		Method m = o.getClass().getMethod(method);
		m.setAccessible(true);
		return m.invoke(o);
	}

}
