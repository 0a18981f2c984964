package valvadex.agent.proxy;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.util.FileUtil;
import valvadex.util.JarUtil;

/**
 * Class loaders for the separately built "xtra" modules. The http and play2 modules are jars
 * embedded in the agent jar as /xtra/&lt;name&gt;.jar; each gets one loader per application
 * loader, which defines the module's own classes, takes every other valvadex class from the
 * agent, and everything else (servlet, Play, JDBC classes) from the application loader. The sql
 * module is the agent's own valvadex.agent.jdbc package, defined again in such a loader so that
 * it sees java.sql. The sigar module is read from the jars in a directory beside the agent jar.
 */
public class LoaderManager {
	private static final Map<String, Map<String, byte[]>> modules = new HashMap<String, Map<String, byte[]>>();
	private static final Map<String, Map<ClassLoader, ClassLoader>> loaders = new HashMap<String, Map<ClassLoader, ClassLoader>>();
	/**
	 * Null values are kept too, so a directory without jars is scanned only once.
	 */
	private static final Map<String, ClassLoader> dirLoaders = new HashMap<String, ClassLoader>();

	private static final ClassLoader AGENT = LoaderManager.class.getClassLoader();
	/**
	 * Used as the map key for a null (bootstrap) parent, so that case also gets one cached loader.
	 */
	private static final ClassLoader NO_PARENT = new ClassLoader(null) {
	};

	public static ClassLoader getSqlTraceLoader(ClassLoader parent) {
		return getModuleLoader("sql", parent, "valvadex/agent/jdbc/");
	}

	public static ClassLoader getHttpLoader(ClassLoader parent) {
		return getModuleLoader("http", parent, null);
	}

	public static ClassLoader getPlay2Loader(ClassLoader parent) {
		return getModuleLoader("play2", parent, null);
	}

	/**
	 * Null when the directory holds no jar. Native libraries are looked up in the same
	 * directory.
	 */
	public static synchronized ClassLoader getSigarLoader(String libDirName) {
		// containsKey rather than get, because a cached null must also count as found.
		if (dirLoaders.containsKey(libDirName))
			return dirLoaders.get(libDirName);
		ClassLoader loader = null;
		try {
			final File dir = new File(new File(JarUtil.getThisJarName(LoaderManager.class)).getParent(), libDirName);
			File[] files = dir.listFiles();
			List<URL> urls = new ArrayList<URL>();
			for (int i = 0; files != null && i < files.length; i++) {
				if (files[i].getName().endsWith(".jar"))
					urls.add(files[i].toURI().toURL());
			}
			if (urls.size() > 0) {
				loader = new URLClassLoader(urls.toArray(new URL[urls.size()]), AGENT) {
					@Override
					protected String findLibrary(String libname) {
						// The native library is looked for in the same directory first. For
						// example, "foo" becomes libfoo.so on Linux or foo.dll on Windows.
						File f = new File(dir, System.mapLibraryName(libname));
						return f.exists() ? f.getAbsolutePath() : super.findLibrary(libname);
					}
				};
			}
		} catch (Throwable t) {
			Logger.println("A404", 10, "sigar loader " + libDirName, t);
		}
		dirLoaders.put(libDirName, loader);
		return loader;
	}

	/**
	 * own: the package (as a path) whose classes are read from the agent's own class files
	 * instead of an embedded jar.
	 */
	private static synchronized ClassLoader getModuleLoader(String name, ClassLoader parent, String own) {
		// With own set, the map stays empty and class bytes come from agentClass instead.
		Map<String, byte[]> classes = own == null ? readModule(name) : new HashMap<String, byte[]>();
		if (classes == null)
			return null;
		Map<ClassLoader, ClassLoader> byParent = loaders.get(name);
		if (byParent == null) {
			byParent = new WeakHashMap<ClassLoader, ClassLoader>();
			loaders.put(name, byParent);
		}
		// One loader per module and parent. Later calls with the same parent get the same loader
		// and so the same classes.
		ClassLoader key = parent == null ? NO_PARENT : parent;
		ClassLoader loader = byParent.get(key);
		if (loader == null) {
			loader = new ModuleLoader(parent, classes, own);
			byParent.put(key, loader);
		}
		return loader;
	}

	/**
	 * Entries of the embedded jar, read once; null (also remembered) when the agent jar does not
	 * carry the module.
	 */
	private static Map<String, byte[]> readModule(String name) {
		// A null result is remembered too, so a missing module is not looked for again.
		if (modules.containsKey(name))
			return modules.get(name);
		Map<String, byte[]> entries = null;
		InputStream in = null;
		try {
			in = JavaAgent.class.getResourceAsStream("/xtra/" + name + ".jar");
			if (in != null) {
				entries = new HashMap<String, byte[]>();
				JarInputStream jar = new JarInputStream(in);
				JarEntry e;
				while ((e = jar.getNextJarEntry()) != null) {
					if (e.isDirectory() == false)
						entries.put(e.getName(), FileUtil.readAll(jar));
				}
			}
		} catch (Throwable t) {
			Logger.println("A405", 10, "xtra module " + name, t);
			// A jar that fails part-way counts as absent, not as a partial module.
			entries = null;
		} finally {
			FileUtil.close(in);
		}
		modules.put(name, entries);
		return entries;
	}

	private static byte[] agentClass(String path) {
		InputStream in = LoaderManager.class.getResourceAsStream("/" + path);
		try {
			return FileUtil.readAll(in);
		} catch (Throwable t) {
			Logger.println("A405", 10, "agent class " + path, t);
			// A missing class file gives null, and loadClass then takes the agent's own class.
			return null;
		} finally {
			FileUtil.close(in);
		}
	}

	private static class ModuleLoader extends ClassLoader {
		private final Map<String, byte[]> entries;
		private final String own;

		ModuleLoader(ClassLoader parent, Map<String, byte[]> entries, String own) {
			super(parent);
			this.entries = entries;
			this.own = own;
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			// The whole lookup is done under this loader's lock, so a class is defined only once.
			synchronized (this) {
				Class<?> c = findLoadedClass(name);
				if (c == null) {
					String path = name.replace('.', '/') + ".class";
					byte[] b = entries.get(path);
					// Only direct members of own are defined again. For own
					// "valvadex/agent/jdbc/", "valvadex/agent/jdbc/X.class" qualifies but
					// "valvadex/agent/jdbc/sub/Y.class" does not.
					if (b == null && own != null && path.startsWith(own) && path.indexOf('/', own.length()) < 0)
						b = agentClass(path);
					if (b != null) {
						c = defineClass(name, b, 0, b.length);
					} else if (name.startsWith("valvadex.")) {
						c = Class.forName(name, false, AGENT);
					} else {
						// Everything else goes to the application loader, which resolves servlet,
						// Play and JDBC classes.
						c = super.loadClass(name, false);
					}
				}
				if (resolve)
					resolveClass(c);
				return c;
			}
		}

		@Override
		public InputStream getResourceAsStream(String name) {
			// Jar entry names have no leading slash, so one is stripped before lookup.
			byte[] b = entries.get(name.startsWith("/") ? name.substring(1) : name);
			if (b != null)
				return new ByteArrayInputStream(b);
			return super.getResourceAsStream(name);
		}
	}
}
