/*
 * Checks PrintConf's output in two ways. printedDefaultsAreTheAppliedOnes runs Defaults in a fresh
 * JVM, so no earlier configuration has changed the static fields. For each class it prints,
 * applies a Configure built with false, and prints again, and each pair of sections must be equal.
 * listsAllKeys captures PrintConf.main without arguments in-process and checks the numbering, sort
 * order, excluded names and a few values.
 */
package valvadex.agent.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Scanner;

import org.junit.Test;

import valvadex.agent.Configure;

public class PrintConfTest {

	/** In a fresh JVM: PrintConf of each class, then the same after apply() of an empty configuration. */
	public static class Defaults {
		public static void main(String[] args) throws Exception {
			for (String n : args) {
				System.out.println("== " + n);
				PrintConf.main(new String[] { n });
				// apply is looked up and invoked reflectively as a static method taking a
				// Configure.
				Class.forName("valvadex.agent.conf." + n).getMethod("apply", Configure.class).invoke(null,
						new Configure(false));
				System.out.println("== " + n);
				PrintConf.main(new String[] { n });
			}
		}
	}

	/**
	 * The defaults shown are those a valvadex.conf without the keys gives. ConfLogSink is left out:
	 * two of its initializers differ from its apply() defaults.
	 */
	@Test
	public void printedDefaultsAreTheAppliedOnes() throws Exception {
		String[] names = { "ConfAgentTags", "ConfApdex", "ConfCollection", "ConfDebug", "ConfDiskUsage", "ConfHook",
				"ConfLog", "ConfMethodStat", "ConfMTrace", "ConfPerfX", "ConfPool", "ConfStat", "ConfSysMon",
				"ConfThrottle", "ConfWeaving" };
		String[] cmd = new String[names.length + 4];
		cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = Defaults.class.getName();
		System.arraycopy(names, 0, cmd, 4, names.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		InputStream in = p.getInputStream();
		// The \A delimiter reads the whole stream as one token. It is read before waitFor so the
		// child never blocks on a full output pipe.
		String out = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		assertEquals(out, 0, p.waitFor());
		String[] parts = out.split("== ");
		// Each class gives two sections marked "== ", plus the empty text before the first marker:
		// with 15 names, that is 31 parts.
		assertEquals(out, names.length * 2 + 1, parts.length);
		for (int i = 1; i < parts.length; i += 2) {
			// Each part starts with the class name after its marker, so equal parts also confirm
			// that both prints belong to the same class.
			assertEquals(parts[i + 1], parts[i]);
		}
		assertTrue(out, out.contains(" throttle_rejected_html = <html>"));
	}

	/** All keys in one sorted, numbered list, without internal (_x) and upper-case names. */
	@Test
	public void listsAllKeys() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true, "UTF-8"));
		try {
			PrintConf.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		String[] lines = b.toString("UTF-8").split("\n");
		String last = "";
		for (int i = 0; i < lines.length; i++) {
			// The key is the text between the first space and " = ". For example, "3 a_key = x"
			// gives a_key.
			String key = lines[i].substring(lines[i].indexOf(' ') + 1, lines[i].indexOf(" = "));
			// Each line must start with its own index, and a strictly greater key means sorted
			// order with no duplicates.
			assertTrue(lines[i], lines[i].startsWith(i + " ") && key.compareTo(last) > 0);
			assertFalse(lines[i], key.startsWith("_") || key.equals("PCODE"));
			last = key;
		}
		String all = b.toString("UTF-8");
		// String values are printed in quotes, unlike booleans.
		assertTrue(all, all.contains(" valvadex_server_host = \"127.0.0.1\"\n"));
		assertTrue(all, all.contains(" throttle_enabled = false\n"));
		assertTrue(all, all.contains(" weaving_plugin_enabled = true\n"));
	}
}
