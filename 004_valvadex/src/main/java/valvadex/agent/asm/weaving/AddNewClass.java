package valvadex.agent.asm.weaving;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;

/**
 * Defines the helper classes of a weaving plug-in in the class loader of a woven class. Names are
 * internal (slash) names. A class whose super type is another helper not yet defined fails with
 * NoClassDefFoundError and is retried after the others, until no more progress is made.
 */
public class AddNewClass {
	private static Method defineClass;
	private static Method findLoadedClass;

	public static void addToClassLoader(ClassLoader loader, Map<String, byte[]> classes) throws IOException {
		if (loader == null) {
			addToBootLoader(classes);
			return;
		}
		init();
		List<String> pending = new ArrayList<String>(classes.keySet());
		boolean progress = true;
		while (pending.size() > 0 && progress) {
			progress = false;
			Iterator<String> it = pending.iterator();
			while (it.hasNext()) {
				String name = it.next();
				String className = name.replace('/', '.');
				try {
					if (findLoadedClass.invoke(loader, className) == null) {
						byte[] b = classes.get(name);
						defineClass.invoke(loader, className, b, 0, b.length);
					}
					it.remove();
					progress = true;
				} catch (InvocationTargetException e) {
					Throwable t = e.getCause();
					if (t instanceof NoClassDefFoundError)
						continue;
					// a duplicate definition (another thread won) or a bad class: not retried
					it.remove();
					if (!(t instanceof LinkageError) || t instanceof ClassFormatError)
						Logger.println("Weaving", "fail to add " + className + " " + t);
				} catch (Exception e) {
					throw new IOException("fail to add " + className + ": " + e);
				}
			}
		}
		if (pending.size() > 0)
			Logger.println("Weaving", "fail to add " + pending + " to " + loader);
	}

	private static synchronized void init() throws IOException {
		if (defineClass != null)
			return;
		try {
			openJavaLang();
		} catch (Throwable t) {
			Logger.println("Weaving", "fail to open java.lang " + t);
		}
		try {
			Method f = ClassLoader.class.getDeclaredMethod("findLoadedClass", String.class);
			f.setAccessible(true);
			Method d = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class,
					int.class);
			d.setAccessible(true);
			findLoadedClass = f;
			defineClass = d;
		} catch (Exception e) {
			throw new IOException("ClassLoader.defineClass not accessible: " + e);
		}
	}

	/**
	 * From Java 9 on, ClassLoader's protected methods can be made accessible only after java.lang
	 * is opened to the agent; the module API is reached by reflection as the agent targets Java 8.
	 */
	private static void openJavaLang() throws Exception {
		Method getModule;
		try {
			getModule = Class.class.getMethod("getModule");
		} catch (NoSuchMethodException e) {
			return;
		}
		Instrumentation inst = JavaAgent.instrumentation;
		if (inst == null)
			return;
		Object javaBase = getModule.invoke(Object.class);
		Object agent = getModule.invoke(AddNewClass.class);
		Class<?> moduleClass = Class.forName("java.lang.Module");
		Method redefine = Instrumentation.class.getMethod("redefineModule", moduleClass, java.util.Set.class,
				Map.class, Map.class, java.util.Set.class, Map.class);
		redefine.invoke(inst, javaBase, Collections.emptySet(), Collections.emptyMap(),
				Collections.singletonMap("java.lang", Collections.singleton(agent)), Collections.emptySet(),
				Collections.emptyMap());
	}

	/**
	 * Boot classes (loader null) see only the bootstrap search path, so the helpers are written to
	 * a temporary jar that is appended to it.
	 */
	private static void addToBootLoader(Map<String, byte[]> classes) throws IOException {
		Instrumentation inst = JavaAgent.instrumentation;
		if (inst == null)
			return;
		File file = File.createTempFile("valvadex-weave", ".jar");
		file.deleteOnExit();
		JarOutputStream out = new JarOutputStream(new FileOutputStream(file));
		try {
			for (Map.Entry<String, byte[]> e : classes.entrySet()) {
				out.putNextEntry(new JarEntry(e.getKey() + ".class"));
				out.write(e.getValue());
				out.closeEntry();
			}
		} finally {
			out.close();
		}
		inst.appendToBootstrapClassLoaderSearch(new JarFile(file));
	}
}
