package valvadex.agent.plugin;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.trace.TraceContext;
import valvadex.util.FileUtil;

/**
 * Runs the user plugin for the start of an HTTP transaction (static content excluded).
 */
public class PluginHttpServiceStart {
	private static final Plugin plugin = new Plugin("HttpServiceStart", TraceContext.class, Object.class, Object.class);

	public static void process(TraceContext ctx, Object req, Object res) {
		plugin.invoke(ctx, req, res);
	}

	/**
	 * One plugin hook. With plugin_access_jarfiles on, the jars in ${valvadex.home}/plugin are
	 * looked at every plugin_reload_interval ms: the first jar (by file name) whose manifest has
	 * an attribute named after the hook gives the class, which needs a public no-argument
	 * constructor (unless the method is static) and a public process method taking the hook's
	 * arguments. A changed jar is loaded again in a new class loader whose parent is the agent's.
	 * Without a plugin the hook does nothing; a plugin's exceptions are logged and never reach the
	 * traced application.
	 */
	public static final class Plugin {
		private static Configure conf = Configure.getInstance();

		private final String name;
		private final Class<?>[] params;
		/**
		 * Target and method are kept in one volatile array, so invoke always sees a matching pair.
		 * Null means no plugin.
		 */
		private volatile Object[] bound;
		private long nextCheck;
		private String loaded = "";

		public Plugin(String name, Class<?>... params) {
			this.name = name;
			this.params = params;
		}

		/**
		 * True when a plugin ran and returned normally.
		 */
		public boolean invoke(Object... args) {
			// The first call always reloads, because nextCheck starts at 0.
			check();
			Object[] b = bound;
			if (b == null)
				return false;
			try {
				((Method) b[1]).invoke(b[0], args);
				return true;
			} catch (Throwable t) {
				Logger.println("PLUGIN-" + name, 60, t);
				return false;
			}
		}

		private void check() {
			long now = System.currentTimeMillis();
			if (now < nextCheck)
				return;
			// The time is checked again under the lock so only one caller reloads per interval.
			synchronized (this) {
				if (now < nextCheck)
					return;
				nextCheck = now + conf.plugin_reload_interval;
				reload();
			}
		}

		private void reload() {
			File jar = null;
			String className = null;
			if (conf.plugin_access_jarfiles) {
				File[] files = new File(System.getProperty("valvadex.home", "."), "plugin").listFiles();
				if (files != null) {
					// Sorting makes the choice repeatable when several jars carry the hook's
					// attribute.
					Arrays.sort(files);
					for (int i = 0; i < files.length && jar == null; i++) {
						if (files[i].getName().endsWith(".jar")) {
							className = mainClass(files[i]);
							if (className != null)
								jar = files[i];
						}
					}
				}
			}
			// The stamp changes when the jar is rewritten, or when another jar or none is chosen.
			// An unchanged stamp keeps the loaded plugin.
			String stamp = jar == null ? "" : jar.getAbsolutePath() + "@" + jar.lastModified();
			if (stamp.equals(loaded))
				return;
			loaded = stamp;
			// Cleared before loading, so a failed load leaves no plugin rather than the old one.
			bound = null;
			if (jar == null)
				return;
			try {
				ClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, Plugin.class.getClassLoader());
				Class<?> c = Class.forName(className, true, loader);
				Method m = c.getMethod("process", params);
				Object target = Modifier.isStatic(m.getModifiers()) ? null : c.newInstance();
				bound = new Object[] { target, m };
				Logger.println("PLUGIN-" + name, "loaded " + className + " from " + jar);
			} catch (Throwable t) {
				Logger.println("PLUGIN-" + name, 10, t);
			}
		}

		private String mainClass(File file) {
			JarFile jar = null;
			try {
				jar = new JarFile(file);
				Manifest mf = jar.getManifest();
				// A jar that cannot be read or has no manifest counts as not having the hook.
				return mf == null ? null : mf.getMainAttributes().getValue(name);
			} catch (Throwable t) {
				return null;
			} finally {
				FileUtil.close(jar);
			}
		}
	}
}
