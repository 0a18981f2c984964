package valvadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class AgentStartTest extends JobSupport {

	/** The agent boots in the example application, logs its boot, connects, and the page is served. */
	@Test
	public void bootsConnectsAndServes() throws Exception {
		startCollector();
		home();
		int port = freePort();
		example(port);
		await("agent connected", 60000);
		// get retries only while the connection fails and returns whatever status answers, so 200
		// here is the page itself and not a retry effect.
		assertEquals(200, get("http://127.0.0.1:" + port + "/hello?name=x"));
		File[] logs = new File(home, "logs").listFiles();
		assertTrue(logs != null && logs.length > 0);
		String log = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
		assertTrue(log, log.contains("ValvaDex agent started"));
	}

	/** The counter round reaches the collector with this JVM's own figures. */
	@Test
	public void counterRound() throws Exception {
		startCollector();
		home();
		example(freePort());
		// The first digit must be 1 to 9, so a pack with heap_use=0 or a figure below 1 does not
		// count.
		await("CounterPack1 .* heap_use=[1-9]", 60000);
	}

	/** TestTwoAgent sends the counters of two made-up agents, named by their texts. */
	@Test
	public void testTwoAgent() throws Exception {
		startCollector();
		home();
		java(Arrays.<String>asList(), agentJar(), "valvadex.agent.setup.TestTwoAgent");
		await("text=agent1", 60000);
		// The dots are escaped so that only the figures 10.0 and 15.0 match.
		await("CounterPack1 .* tps=10\\.0", 30000);
		await("CounterPack1 .* tps=15\\.0", 30000);
	}

	/**
	 * Retries connection failures every 500 ms for up to 60 s, then rethrows the last one. A
	 * status such as 404 comes back as a value and is not retried.
	 */
	static int get(String url) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
				return c.getResponseCode();
			} catch (java.io.IOException e) {
				if (System.currentTimeMillis() > end)
					throw e;
				Thread.sleep(500);
			}
		}
	}
}
