package valvadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

public class HttpTransactionTest extends JobSupport {

	/**
	 * A request is traced from the servlet to the collector, named by its URL text; a method named by
	 * hook_service_patterns, called outside a request, is a transaction of its own.
	 */
	@Test
	public void requestAndServiceAreTraced() throws Exception {
		startCollector();
		home("hook_service_patterns=example.ExampleServer.work");
		int port = freePort();
		example(port);
		await("agent connected", 60000);
		AgentStartTest.get("http://127.0.0.1:" + port + "/hello?name=x");
		String profile = await("ProfilePack .* service=-?\\d+", 30000);
		String text = await("type=1 hash=-?\\d+ text=/hello\\]", 30000);
		// The profile's service must be the hash that the text pack gave to /hello.
		assertTrue(profile, profile.contains("service=" + hash(text, "/hello") + "("));
		AgentStartTest.get("http://127.0.0.1:" + port + "/task?name=y");
		await("type=1 hash=-?\\d+ text=example.ExampleServer.work\\(java.lang.String\\)", 30000);
	}

	/** With throttling at a limit of 0, a request gets the reject text and the collector sees it. */
	@Test
	public void rejectedRequest() throws Exception {
		startCollector();
		home("throttle_enabled=true", "throttle_limit=0");
		int port = freePort();
		example(port);
		await("agent connected", 60000);
		// This first request only waits until the server answers. The body checked is from the
		// next one.
		AgentStartTest.get("http://127.0.0.1:" + port + "/hello?name=x");
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/hello?name=x").openConnection();
		// getInputStream throws for a status of 400 or more. This passes only if the reject text
		// comes with a lower status.
		InputStream in = c.getInputStream();
		// next() throws if the body is empty.
		String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		assertTrue(body, body.contains("Too many requests"));
		await("EventPack .* title=REQUEST_REJECT", 30000);
	}

	/** Request parameters in the profile: all of them without profile_http_parameter_keys, else only the listed. */
	@Test
	public void requestParametersAreDumped() throws Exception {
		assertEquals("city=Paris", lineAfterName("profile_http_parameter_enabled=true"));
		stop();
		// Cleared so the second run cannot match a line left from the first.
		lines.clear();
		awsMeta = null;
		// A line of only "]" means city was left out when only name is listed.
		assertEquals("]", lineAfterName("profile_http_parameter_enabled=true", "profile_http_parameter_keys=name"));
	}

	/** /hello?name=x&city=Paris with conf: the collector line after the one that ends with name=x. */
	private String lineAfterName(String... conf) throws Exception {
		startCollector();
		home(conf);
		// Cleared in noKey so the property does not reach other tests.
		System.setProperty("paramkey", new File(home, "paramkey.txt").getPath());
		int port = freePort();
		example(port);
		await("agent connected", 60000);
		AgentStartTest.get("http://127.0.0.1:" + port + "/hello?name=x&city=Paris");
		// The $ requires the line to end at name=x. The rest of the value is on the next line.
		String profile = await("ProfilePack .* param=name=x$", 30000);
		synchronized (lines) {
			// the value's second line is printed just after the first
			int next = lines.indexOf(profile) + 1;
			// Waits at most 50 × 100 ms = 5 s. If the line never comes, get throws
			// IndexOutOfBoundsException.
			for (int i = 0; lines.size() <= next && i < 50; i++)
				lines.wait(100);
			return lines.get(next);
		}
	}

	@After
	public void noKey() {
		System.clearProperty("paramkey");
	}

	private static String hash(String textLine, String text) {
		// The text is quoted, and "]" ends it so that /hello does not match /hello2.
		Matcher m = Pattern.compile("type=1 hash=(-?\\d+) text=" + Pattern.quote(text) + "\\]").matcher(textLine);
		assertTrue(textLine, m.find());
		return m.group(1);
	}
}
