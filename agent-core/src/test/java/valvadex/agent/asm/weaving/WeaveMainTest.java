/*
 * Merges @Weaving template classes, read into a ClassNodeX, into the bytes of a target class, then
 * defines the result in a throwaway loader and calls it by reflection. A template whose method is
 * static where the target's is an instance method is refused, and the target bytes come back
 * unchanged. WeaveMain.load, given a reserved name, takes the jar under the home's instrument
 * folder over the jar of that name under weaving on the class path.
 */
package valvadex.agent.asm.weaving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfWeaving;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.Type;
import valvadex.util.FileUtil;
import valvadex.util.StringLinkedSet;

public class WeaveMainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The original bodies the template reaches through OriginMethod.call; the constructor sets
	 * count to 1.
	 */
	public static class Target {
		public int count;

		public Target() {
			count = 1;
		}

		public String hello(String s) {
			return "hello " + s;
		}

		public void touch() {
			count += 10;
		}

		public int twice(int x) {
			return x * 2;
		}

		public String stat() {
			return "instance";
		}
	}

	/**
	 * Methods matching Target's by name and descriptor replace them; extra has no counterpart in
	 * Target and is added as is.
	 */
	@Weaving
	public static class Template {
		public int count;
		public String added;

		public Template() {
			// By the time this body runs, the original constructor has set count to 1, so added
			// becomes "init:1".
			added = "init:" + count;
		}

		public String hello(String s) {
			return "[" + (String) OriginMethod.call() + "]";
		}

		public void touch() {
			OriginMethod.call();
			count += 100;
		}

		/**
		 * Worked: the original twice(3) returns 6 as an Integer, and the template adds 1 to give
		 * 7.
		 */
		public int twice(int x) {
			return ((Integer) OriginMethod.call()).intValue() + 1;
		}

		public String extra() {
			return "extra";
		}
	}

	@Weaving
	public static class StaticMismatch {
		public static String stat() {
			return "static";
		}
	}

	@Test
	public void templateIsMergedIntoTarget() throws Exception {
		Class<?> c = weave(Template.class, Target.class);
		Object o = c.getConstructor().newInstance();

		// the origin call runs the original body, kept as $$hello
		assertEquals("[hello x]", c.getMethod("hello", String.class).invoke(o, "x"));
		assertNotNull(c.getMethod("$$hello", String.class));
		// void origin: the original runs, then the template's own code
		c.getMethod("touch").invoke(o);
		// Worked: the constructor sets 1, the original touch adds 10, and the template adds 100,
		// giving 111.
		assertEquals(111, c.getField("count").get(o));
		// primitive origin: the int comes back boxed for the template's cast
		assertEquals(7, c.getMethod("twice", int.class).invoke(o, 3));
		// the template constructor body runs as $$init after the original constructor
		assertEquals("init:1", c.getField("added").get(o));
		assertEquals("extra", c.getMethod("extra").invoke(o));
	}

	@Test
	public void staticInstanceMismatchIsRefused() throws Exception {
		byte[] target = bytes(Target.class);
		assertSame(target, WeaveMain.doWeavingReal(template(StaticMismatch.class), target));
	}

	/** A plugin jar in the instrument folder hides the embedded jar of the same name. */
	@Test
	public void diskJarHidesEmbeddedOne() throws Exception {
		File home = tmp.newFolder();
		jar(new File(home, "instrument/tkeys.jar"), StaticMismatch.class);
		// Puts a jar holding Template under weaving/ in the test classes root, where it acts as
		// the embedded copy; the disk jar of the same name holds StaticMismatch.
		jar(new File(new File(WeaveMainTest.class.getResource("/").toURI()), "weaving/tkeys.jar"), Template.class);
		String old = System.getProperty("valvadex.home");
		StringLinkedSet reserved = ConfWeaving.weaving_reserved;
		System.setProperty("valvadex.home", home.getPath());
		// Swaps in a set holding only "tkeys", the name of both jars; the old set and home are
		// restored in finally.
		ConfWeaving.weaving_reserved = new StringLinkedSet();
		ConfWeaving.weaving_reserved.put("tkeys");
		try {
			WeaveMain.load();
		} finally {
			System.setProperty("valvadex.home", old);
			ConfWeaving.weaving_reserved = reserved;
		}
		assertNotNull(WeaveMain.getForThis(Type.getInternalName(StaticMismatch.class)));
		assertNull(WeaveMain.getForThis(Type.getInternalName(Template.class)));
	}

	private static void jar(File f, Class<?> c) throws Exception {
		f.getParentFile().mkdirs();
		JarOutputStream out = new JarOutputStream(new FileOutputStream(f));
		out.putNextEntry(new JarEntry(Type.getInternalName(c) + ".class"));
		out.write(bytes(c));
		out.close();
	}

	private static Class<?> weave(Class<?> template, Class<?> target) throws Exception {
		final byte[] b = WeaveMain.doWeavingReal(template(template), bytes(target));
		final String name = target.getName();
		// Defines the woven bytes for the target's name and delegates every other name, so the
		// woven class is used rather than the copy the test loader already has.
		ClassLoader loader = new ClassLoader(WeaveMainTest.class.getClassLoader()) {
			@Override
			protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
				if (n.equals(name))
					return defineClass(n, b, 0, b.length);
				return super.loadClass(n, resolve);
			}
		};
		Class<?> c = loader.loadClass(name);
		for (Method m : c.getDeclaredMethods()) {
			m.setAccessible(true);
		}
		return c;
	}

	/**
	 * Reads the class bytes, builds the weave data, and checks that the template's match kind is
	 * "class".
	 */
	private static ClassNodeX template(Class<?> c) throws Exception {
		ClassNodeX node = new ClassNodeX();
		new ClassReader(bytes(c)).accept(node, 0);
		node.buildWeave();
		assertEquals("class", node.match);
		return node;
	}

	private static byte[] bytes(Class<?> c) throws Exception {
		InputStream in = c.getClassLoader().getResourceAsStream(c.getName().replace('.', '/') + ".class");
		try {
			return FileUtil.readAll(in);
		} finally {
			in.close();
		}
	}
}
