package valvadex.agent.asm.weaving;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;

/**
 * Defines the helper classes of a weaving plug-in in the class loader of a woven class, once per
 * loader and class map. Names are internal (slash) names. A class the loader already has (loaded
 * by it or a parent, or on its class path) is left alone. A class whose super type is another
 * helper not yet defined fails with NoClassDefFoundError and is retried after the others, until no
 * more progress is made.
 */
public class AddNewClass {
	private static Method defineClass;
	private static Method findLoadedClass;
	/**
	 * Weak keys let a loader be collected. The inner set compares by identity, so an equal but
	 * distinct map counts as new.
	 */
	private static final Map<ClassLoader, Set<Map<String, byte[]>>> done =
			new WeakHashMap<ClassLoader, Set<Map<String, byte[]>>>();

	public static void addToClassLoader(ClassLoader loader, Map<String, byte[]> classes) throws IOException {
		Set<Map<String, byte[]>> maps;
		synchronized (done) {
			maps = done.get(loader);
			if (maps == null) {
				maps = Collections.newSetFromMap(new IdentityHashMap<Map<String, byte[]>, Boolean>());
				done.put(loader, maps);
			}
			// Two threads can both pass this check; the second one's duplicate definition is
			// handled in addClasses.
			if (maps.contains(classes))
				return;
		}
		// not held while defining: a loader that is not parallel capable locks itself then
		if (loader == null) {
			addToBootLoader(classes);
		} else {
			addClasses(loader, classes);
		}
		synchronized (done) {
			// The map is recorded only after defining, so an add that threw IOException is tried
			// again on the next call.
			maps.add(classes);
		}
	}

	private static void addClasses(ClassLoader loader, Map<String, byte[]> classes) throws IOException {
		init();
		List<String> pending = new ArrayList<String>(classes.keySet());
		boolean progress = true;
		// For example, if B extends A and B comes first, B fails in pass one, A is defined, and B
		// succeeds in pass two. A pass that defines nothing ends the loop.
		while (pending.size() > 0 && progress) {
			progress = false;
			Iterator<String> it = pending.iterator();
			while (it.hasNext()) {
				String name = it.next();
				String className = name.replace('/', '.');
				try {
					// A class already visible to the loader counts as done without being defined.
					if (!has(loader, className, name + ".class")) {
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
					// ClassFormatError is a LinkageError but is still logged; other LinkageErrors
					// such as duplicate definitions are silent.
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

	private static boolean has(ClassLoader loader, String className, String resource) throws Exception {
		// The bootstrap loader is not asked here; getResource then covers the class path through
		// the loader's own delegation.
		for (ClassLoader l = loader; l != null; l = l.getParent()) {
			if (findLoadedClass.invoke(l, className) != null)
				return true;
		}
		return loader.getResource(resource) != null;
	}

	/**
	 * Synchronized, so both Method fields are set once and seen by every caller after init
	 * returns.
	 */
	private static synchronized void init() throws IOException {
		if (defineClass != null)
			return;
		try {
			// A failure here is only logged; setAccessible below decides whether the methods can
			// be used.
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
			// Before Java 9 there is no getModule, and nothing needs opening.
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
		// Arguments: module java.base, no extra reads, no exports, java.lang opened to the agent's
		// module, no uses, no provides.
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
		// Without Instrumentation nothing is written and no class is added.
		if (inst == null)
			return;
		// Each call writes a new jar, which is deleted when the JVM exits.
		File file = File.createTempFile("valvadex-weave", ".jar");
		file.deleteOnExit();
		JarOutputStream out = new JarOutputStream(new FileOutputStream(file));
		try {
			for (Map.Entry<String, byte[]> e : classes.entrySet()) {
				// The entry path is the internal name plus ".class", the name the boot loader
				// looks up.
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
