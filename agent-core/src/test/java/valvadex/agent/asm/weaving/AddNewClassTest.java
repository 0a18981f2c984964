/*
 * Calls AddNewClass.addToClassLoader on three loaders. A loader without the class gets the helper
 * defined into it. A child of that loader resolves the same Class object through its parent. A
 * loader with the class on its own path keeps its own copy, which has a code source location.
 */
package valvadex.agent.asm.weaving;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import valvadex.util.FileUtil;

public class AddNewClassTest {

	public static class Helper {
	}

	/**
	 * A helper is defined into a loader that lacks it; a child of that loader, or a loader that
	 * has the class on its own class path, is left alone.
	 */
	@Test
	public void helperIsDefinedOnlyWhereTheLoaderLacksIt() throws Exception {
		String name = Helper.class.getName();
		String res = name.replace('.', '/') + ".class";
		InputStream in = getClass().getClassLoader().getResourceAsStream(res);
		Map<String, byte[]> helpers = Collections.singletonMap(name.replace('.', '/'), FileUtil.readAll(in));
		in.close();

		// A null parent leaves only the bootstrap loader, so Helper is not visible there and has
		// to be defined; the class defined this way reports no code source location.
		ClassLoader parent = new URLClassLoader(new URL[0], null);
		AddNewClass.addToClassLoader(parent, helpers);
		Class<?> defined = Class.forName(name, false, parent);
		assertNull(defined.getProtectionDomain().getCodeSource().getLocation());

		ClassLoader child = new URLClassLoader(new URL[0], parent);
		AddNewClass.addToClassLoader(child, new HashMap<String, byte[]>(helpers));
		assertSame(defined, child.loadClass(name));

		// Cuts the resource path off the URL of Helper.class, which leaves the root of the test
		// classes for use as a class path.
		URL classes = new URL(getClass().getClassLoader().getResource(res).toString().replace(res, ""));
		ClassLoader own = new URLClassLoader(new URL[] { classes }, null);
		AddNewClass.addToClassLoader(own, helpers);
		assertNotNull(own.loadClass(name).getProtectionDomain().getCodeSource().getLocation());
	}
}
