package valvadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import valvadex.util.HashUtil;

public class AkkaPluginTest extends JobSupport {

	/**
	 * The embedded akka plug-in is woven into Akka HTTP and Akka: the bind prints its banner and sets
	 * the properties, a request is a transaction named by its path with the response's status (a 404
	 * an error), and the actor message it sends, handled on the calling thread, is a step of that
	 * transaction, which its handler leaves to end with the response.
	 */
	@Test
	public void routeAndActorMessageAreTraced() throws Exception {
		startCollector();
		home();
		int port = freePort();
		String target = System.getProperty("example.akka");
		java(Arrays.asList("-javaagent:" + agentJar()), target + "/classes" + File.pathSeparator + target + "/lib/*",
				"example.AkkaExample", String.valueOf(port));
		await("agent connected", 60000);
		assertEquals(200, AgentStartTest.get("http://127.0.0.1:" + port + "/hello"));
		String out = output("akka example started", 30000);
		assertTrue(out, out.contains("####### HTTP START 127.0.0.1:" + port));
		assertTrue(out, out.contains("valvadex.akka.http=127.0.0.1:" + port + " valvadex.port=" + port));
		// The service hash may be negative. The desc names the actor message sent from
		// deadLetters, which means it had no sender, to Greeter with a String.
		String profile = await("ProfilePack .* service=-?\\d+.* status=200 error=0 .*desc=deadLetters->example.AkkaExample\\$Greeter \\(java.lang.String\\)", 30000);
		Matcher m = Pattern.compile("service=(-?\\d+)").matcher(profile);
		assertTrue(m.find());
		// The hash taken from the profile must name the text /hello. This ties the profile to its
		// URL without computing the hash here.
		await("type=1 hash=" + m.group(1) + " text=/hello\\]", 30000);
		assertEquals(404, AgentStartTest.get("http://127.0.0.1:" + port + "/nothere"));
		// The 404 profile is found by the hash of its path. Its error must be nonzero.
		await("ProfilePack .* service=" + HashUtil.hash("/nothere") + "\\(.* status=404 error=-?[1-9]", 30000);
	}

	/** Waits until the child JVM's output holds text, and returns the output. */
	private String output(String text, long timeoutMs) throws Exception {
		// Returns the output on timeout too, so the caller's assertTrue fails with the whole text
		// as its message.
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			String out = new String(Files.readAllBytes(new File(home, "out.txt").toPath()), "UTF-8");
			if (out.contains(text) || System.currentTimeMillis() > end)
				return out;
			Thread.sleep(200);
		}
	}
}
