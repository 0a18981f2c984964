package valvadex.jobs;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

public class AttachTest extends JobSupport {

	/**
	 * Every child JVM this test starts. stopStarted kills them.
	 */
	private final List<Process> started = new ArrayList<Process>();

	/**
	 * An example application started without the agent, found with JavaList, gets it from
	 * InternalMain; requests made after the attach are traced with their SQL, and a second attach is
	 * refused.
	 */
	@Test
	public void attachToRunningApplication() throws Exception {
		startCollector();
		home();
		// The agent's home is its jar's folder: the application has no valvadex.home of its own.
		File jar = new File(home, "valvadex.agent.jar");
		// Files.copy fails if the target exists, so stopStarted deletes this jar after each run.
		Files.copy(new File(agentJar()).toPath(), jar.toPath());
		int port = freePort();
		String target = System.getProperty("example.servlet");
		start(new File(home, "out.txt"), "-cp", target + "/classes" + File.pathSeparator + target + "/lib/*",
				"example.ExampleServer", String.valueOf(port));
		String url = "http://127.0.0.1:" + port + "/hello?name=x";
		// get retries until the server answers, so the application is up before JavaList looks for
		// it.
		AgentStartTest.get(url);

		String list = tool(jar, "JavaList", "ExampleServer " + port);
		// The pid is the number after the leading spaces. The main class plus this test's port
		// picks this process out from any other ExampleServer.
		Matcher m = Pattern.compile("\n +(\\d+)  example.ExampleServer " + port + "\n").matcher(list);
		assertTrue(list, m.find());
		String pid = m.group(1);
		String out = tool(jar, "InternalMain", pid);
		assertTrue(out, out.contains("AttachAgent Success :  [" + pid + "] example.ExampleServer " + port));

		await("agent connected", 60000);
		// The scan of the loaded classes runs on a thread of its own after agentmain.
		awaitLog("[BOOT] retransformed ", 30000);
		AgentStartTest.get(url);
		await("ProfilePack .* service=-?\\d+", 30000);
		await("type=1 hash=-?\\d+ text=/hello\\]", 30000);
		// %25 is an encoded '%', so the name sent is ap%, a LIKE pattern.
		AgentStartTest.get("http://127.0.0.1:" + port + "/sql?name=ap%25");
		// The select and the update are two SqlStepX steps in the same profile.
		await("ProfilePack .*SqlStepX .*SqlStepX", 30000);
		// The SQL text keeps its ? marks, so bound values never reach the text pack.
		await("type=2 hash=-?\\d+ text=SELECT id, name FROM item WHERE name LIKE \\? AND hits >= \\?\\]", 30000);
		await("type=2 hash=-?\\d+ text=UPDATE item SET hits = hits \\+ \\?\\]", 30000);

		out = tool(jar, "InternalMain", pid);
		assertTrue(out, out.contains("AttachAgent Fail already agent attached :  [" + pid + "]"));
	}

	/**
	 * Reads only the first file in logs. On timeout the message holds the last text read.
	 */
	private void awaitLog(String text, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		String log = "";
		while (System.currentTimeMillis() < end) {
			File[] logs = new File(home, "logs").listFiles();
			if (logs != null && logs.length > 0) {
				log = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
				if (log.contains(text))
					return;
			}
			Thread.sleep(200);
		}
		throw new AssertionError("no " + text + " in the log: " + log);
	}

	/** java -cp valvadex.agent.jar valvadex.agent.setup.<name> args, run to its end; returns its output. */
	private String tool(File jar, String name, String... args) throws Exception {
		List<String> a = new ArrayList<String>(Arrays.asList("-cp", jar.getPath(), "valvadex.agent.setup." + name));
		a.addAll(Arrays.asList(args));
		// With a null file the output stays on the pipe, and stderr is merged into it.
		Process p = start(null, a.toArray(new String[a.size()]));
		InputStream in = p.getInputStream();
		// The \A delimiter reads the whole stream as one token. next() throws if the tool printed
		// nothing.
		String out = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		// The output is read before waitFor, so the child cannot block on a full pipe.
		p.waitFor();
		return out;
	}

	/** A child JVM; its output goes to the file out, or is read by the caller when out is null. */
	private Process start(File out, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		// The child runs on the same JVM that runs the tests.
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		if (out != null)
			pb.redirectOutput(out);
		Process p = pb.start();
		started.add(p);
		return p;
	}

	@After
	public void stopStarted() throws Exception {
		for (Process p : started) {
			// Waits for each process to end before the copied jar is deleted.
			p.destroyForcibly().waitFor();
		}
		// home is null when a test failed before home().
		if (home != null)
			new File(home, "valvadex.agent.jar").delete();
	}
}
