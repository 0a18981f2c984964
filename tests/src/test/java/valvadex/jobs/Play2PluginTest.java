package valvadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class Play2PluginTest extends JobSupport {

	/**
	 * With -Dvalvadex.play2 the agent loads /xtra/play2.jar: a Play action is a transaction named by
	 * its path with the socket's address, and an action that throws records its error.
	 */
	@Test
	public void actionsAndErrorAreTraced() throws Exception {
		startCollector();
		home();
		// The version reaches the agent as -Dvalvadex.play2.
		int port = play("2.2");
		await("agent connected", 60000);
		assertEquals(200, AgentStartTest.get("http://127.0.0.1:" + port + "/hello"));
		String hello = textHash("/hello");
		// The '(' after the hash stops a longer hash with the same leading digits from matching.
		await("ProfilePack .* service=" + hello + "\\(.* ipaddr=127.0.0.1 ", 30000);
		assertEquals(500, AgentStartTest.get("http://127.0.0.1:" + port + "/boom"));
		await("ErrorSnapPack1 ", 30000);
		String boom = textHash("/boom");
		await("ProfilePack .* service=" + boom + "\\(", 30000);
		// The error of the throwing action is seen as the reflective wrapper's class name.
		await("type=5 hash=-?\\d+ text=java.lang.reflect.InvocationTargetException\\]", 30000);
	}

	/** With throttling at a limit of 0, an action named in throttle_play2reject_classes answers the reject text. */
	@Test
	public void rejectedAction() throws Exception {
		startCollector();
		home("throttle_enabled=true", "throttle_limit=0", "throttle_play2reject_classes=example.PlayExample");
		int port = play("2.2");
		await("agent connected", 60000);
		AgentStartTest.get("http://127.0.0.1:" + port + "/hello");
		// openStream throws on a status of 400 or more, so the reject text must come with a lower
		// status.
		InputStream in = new URL("http://127.0.0.1:" + port + "/hello").openStream();
		// "\A" makes the whole body one token. next() throws if the body is empty.
		String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		assertTrue(body, body.contains("Too many requests"));
		await("EventPack .* title=REQUEST_REJECT", 30000);
	}

	/** With -Dvalvadex.play2=2.5 the Scala action builder's Future is still returned as a Future. */
	@Test
	public void scalaActionUnderPlay25() throws Exception {
		startCollector();
		home();
		int port = play("2.5");
		await("agent connected", 60000);
		assertEquals(200, AgentStartTest.get("http://127.0.0.1:" + port + "/hello"));
		await("ProfilePack .* service=" + textHash("/hello") + "\\(", 30000);
	}

	private int play(String version) throws IOException {
		int port = freePort();
		String target = System.getProperty("example.play");
		java(Arrays.asList("-javaagent:" + agentJar(), "-Dvalvadex.play2=" + version),
				target + "/classes" + File.pathSeparator + target + "/lib/*", "example.PlayExample", String.valueOf(port));
		return port;
	}

	/** The hash of a service name, from its TextPack. */
	private String textHash(String text) throws InterruptedException {
		// quote() makes the path match literally.
		Matcher m = Pattern.compile("type=1 hash=(-?\\d+) text=" + Pattern.quote(text) + "\\]")
				.matcher(await("type=1 hash=-?\\d+ text=" + Pattern.quote(text) + "\\]", 30000));
		m.find();
		return m.group(1);
	}
}
