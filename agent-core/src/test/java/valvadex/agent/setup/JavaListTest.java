/*
 * Starts child JVMs running Sleeper with a unique token and checks that JavaList, given that
 * token, lists only the plain Sleeper child. The second child also carries the JavaKeeper class
 * name among its arguments and must not appear. stop destroys every child and waits for it, so no
 * JVM outlives the test.
 */
package valvadex.agent.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import valvadex.util.StringUtil;

public class JavaListTest {

	/** Prints its pid and waits. */
	public static class Sleeper {
		public static void main(String[] args) throws Exception {
			// The part of the runtime name before @ is printed as the pid.
			System.out.println(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
			// Sixty seconds is enough time for the listing; stop ends the process earlier.
			Thread.sleep(60000);
		}
	}

	private final List<Process> children = new ArrayList<Process>();

	/** Only the JVMs whose name holds the keyword are listed, JavaKeeper processes never. */
	@Test
	public void listsByKeyword() throws Exception {
		// nanoTime makes the token unique, so unrelated JVMs on the machine cannot match.
		String token = "jl" + System.nanoTime();
		String pid = start(token);
		start(token, "valvadex.agent.setup.JavaKeeper");

		PrintStream old = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true, "UTF-8"));
		try {
			JavaList.main(new String[] { token });
		} finally {
			System.setOut(old);
		}
		String out = b.toString("UTF-8");
		// The expected line is the pid left-padded to 6 characters, then Sleeper's class name and
		// the token.
		assertTrue(out, out.contains("\n  " + StringUtil.lpad(pid, 6) + "  " + Sleeper.class.getName() + " " + token + "\n"));
		// Splitting on the token into exactly 2 parts means it occurs once, so the JavaKeeper
		// child was left out.
		assertEquals(out, 2, out.split(token).length);
	}

	private String start(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(Sleeper.class.getName());
		for (String a : args)
			cmd.add(a);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		children.add(p);
		// Reading the first line blocks until the child has printed its pid.
		return new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
	}

	@After
	public void stop() throws Exception {
		for (Process p : children) {
			p.destroy();
			p.waitFor();
		}
	}
}
