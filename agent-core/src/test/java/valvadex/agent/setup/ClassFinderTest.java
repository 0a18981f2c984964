/*
 * Drives ClassFinder's command line against a temporary jar and checks what it prints for each
 * search mode. modes builds the jar with Sample's class file at the top level and a nested jar
 * under lib/ that holds Task's class file, so finding Task requires looking inside the nested
 * entry. run captures System.out while main runs and restores it in finally. clean deletes the jar
 * and the temp-directory files named after the nested entry.
 */
package valvadex.agent.setup;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import valvadex.util.FileUtil;

public class ClassFinderTest {

	/**
	 * Exists only so the super mode has a class that extends Thread.
	 */
	public static class Sample extends Thread {
	}

	/**
	 * The static initializer calls getProperty, and run calls getenv and drops the result. This
	 * gives the print modes known instructions to show: LDC, INVOKESTATIC and POP.
	 */
	public static class Task implements Runnable {
		static String p = System.getProperty("p");

		public void run() {
			System.getenv("y");
		}
	}

	private File jar;

	/** Each mode finds its class: Sample in the jar, Task in a jar nested in it. */
	@Test
	public void modes() throws Exception {
		ByteArrayOutputStream inner = new ByteArrayOutputStream();
		JarOutputStream j = new JarOutputStream(inner);
		put(j, Task.class);
		j.close();
		jar = File.createTempFile("cftest", ".jar");
		j = new JarOutputStream(new FileOutputStream(jar));
		put(j, Sample.class);
		j.putNextEntry(new JarEntry("lib/cftest-inner.jar"));
		j.write(inner.toByteArray());
		j.close();

		String task = Task.class.getName();
		// Caller mode lists each calling method with its descriptor, indented under the nested jar
		// it was found in.
		String out = run("caller", "java.lang.System.getenv");
		assertTrue(out, out.contains("    searching lib/cftest-inner.jar\n    \t" + task
				+ ".run()V -> java.lang.System.getenv(Ljava/lang/String;)Ljava/lang/String;\n"));
		out = run("caller:class", "java.lang.System.get");
		// Task calls both getProperty and getenv, and both match the prefix. Splitting on Task's
		// name into exactly 2 parts proves that caller:class names the class only once.
		assertTrue(out, out.contains("\t" + task + " -> java.lang.System.get") && out.split(Pattern.quote(task)).length == 2);
		out = run("interface", "java.lang.Runnable");
		assertTrue(out, out.contains("\tpublic class " + task + " implements java.lang.Runnable\n"));
		out = run("super", "java.lang.Thread");
		assertTrue(out, out.contains("    public class " + Sample.class.getName() + " extends java.lang.Thread\n"));
		// print:init shows only the static and instance initializers, so run()V must be absent.
		out = run("print:init", "$Task");
		assertTrue(out, out.contains("  static <clinit>()V\n") && out.contains("      LDC \"p\"\n")
				&& out.contains("      INVOKESTATIC java/lang/System.getProperty(Ljava/lang/String;)Ljava/lang/String;\n")
				&& out.contains("  public <init>()V\n") && !out.contains("run()V"));
		out = run("print", "$Task");
		assertTrue(out, out.contains("  static Ljava/lang/String; p\n") && out.contains("  public run()V\n")
				&& out.contains("      LDC \"y\"\n") && out.contains("      POP\n"));
	}

	private String run(String mode, String pattern) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true, "UTF-8"));
		try {
			ClassFinder.main(new String[] { "-jar", jar.getPath(), "-m", mode, pattern });
		} finally {
			System.setOut(old);
		}
		// Removes ANSI color sequences (ESC, [, digits or semicolons, m) so the assertions match
		// plain text.
		return b.toString("UTF-8").replaceAll("\u001B\\[[0-9;]*m", "");
	}

	private static void put(JarOutputStream j, Class c) throws Exception {
		// A nested class's binary name gives a path such as
		// valvadex/agent/setup/ClassFinderTest$Task.class.
		String name = c.getName().replace('.', '/') + ".class";
		InputStream in = c.getClassLoader().getResourceAsStream(name);
		j.putNextEntry(new JarEntry(name));
		j.write(FileUtil.readAll(in));
		in.close();
	}

	@After
	public void clean() {
		jar.delete();
		File[] tmp = new File(System.getProperty("java.io.tmpdir")).listFiles();
		for (int i = 0; tmp != null && i < tmp.length; i++) {
			if (tmp[i].getName().startsWith("lib.cftest-inner.jar"))
				tmp[i].delete();
		}
	}
}
