package valvadex.jobs;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

public class SqlTraceTest extends JobSupport {

	/**
	 * One request to /sql: its profile has a step per SQL statement (a Statement batch's too), named
	 * by the SQL text and the JDBC URL text, with the fetched rows and the bound parameters; the pool
	 * counts reach the counters; a connection left open is reported as a leak.
	 */
	@Test
	public void sqlStepsOfOneRequest() throws Exception {
		startCollector();
		home("profile_sql_param_enabled=true", "trace_dbc_leak_enabled=true");
		// Set in this JVM, where the collector runs. noKey clears it after each test.
		System.setProperty("paramkey", new File(home, "paramkey.txt").getPath());
		int port = freePort();
		example(port);
		await("agent connected", 60000);
		// %25 encodes '%', so the bound parameter is 'ap%'.
		AgentStartTest.get("http://127.0.0.1:" + port + "/sql?name=ap%25");

		String profile = await("ProfilePack .*SqlStepX", 30000);
		// Text types as awaited here: 2 for SQL, 3 for the JDBC URL, 5 for an error.
		String select = text(2, "SELECT id, name FROM item WHERE name LIKE ? AND hits >= ?");
		String update = text(2, "UPDATE item SET hits = hits + ?");
		String url = text(3, "jdbc:h2:mem:example");
		assertTrue(profile, profile.contains("[SqlStepX hash=" + select + " dbc=" + url + " "));
		assertTrue(profile, profile.contains("[SecureMsgStep hash=" + select + " ") && profile.contains("param='ap%',0]"));
		assertTrue(profile, profile.contains("desc=#fetch=2 "));
		assertTrue(profile, profile.contains("[SqlStepX hash=" + update + " dbc=" + url + " "));
		// A Statement batch has no single SQL text, so its step is named by "unknown sql".
		String batch = text(2, "unknown sql");
		assertTrue(profile, profile.contains("[SqlStepX hash=" + batch + " dbc=" + url + " "));
		// Once the request ends, no connection is active and at least one is idle.
		await("CounterPack1 .* db_num_active=0 db_num_idle=[1-9]", 30000);

		AgentStartTest.get("http://127.0.0.1:" + port + "/sql?leak=1");
		text(5, "valvadex.notice.CONNECTION_NOT_CLOSE");
		await("ErrorSnapPack1 ", 30000);
		// The leaked connection stays active.
		await("CounterPack1 .* db_num_active=[1-9]", 30000);
	}

	@After
	public void noKey() {
		System.clearProperty("paramkey");
	}

	/** Waits for the text of that type and returns its hash. */
	private String text(int type, String text) throws InterruptedException {
		// quote() makes the SQL match literally, including '?' and '+'.
		String regex = "type=" + type + " hash=(-?\\d+) text=" + Pattern.quote(text) + "\\]";
		Matcher m = Pattern.compile(regex).matcher(await(regex, 30000));
		assertTrue(m.find());
		return m.group(1);
	}
}
