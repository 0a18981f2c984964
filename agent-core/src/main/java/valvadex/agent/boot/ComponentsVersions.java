package valvadex.agent.boot;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.net.URLDecoder;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valvadex.agent.JavaAgent;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.TextValue;

/**
 * Versions of the libraries loaded in this JVM, found from the code sources of loaded classes.
 * search() runs on every counter tick, so it rescans at most once a minute and only when the
 * number of loaded classes changed; each package and each code source is looked at once.
 */
public class ComponentsVersions {

	private static final long SCAN_INTERVAL = 60000;
	/**
	 * Example: "spring-core-5.3.1.jar" gives group 1 "spring-core" and group 2 "5.3.1". The lazy
	 * first group stops at the first '-' or '_' that is followed by a digit.
	 */
	private static final Pattern JAR_NAME = Pattern.compile("(.+?)[-_](\\d+(\\.\\d+)*.*)\\.jar");

	private static long lastScan = 0;
	private static int lastClassCount = -1;
	private static final Set<String> seenPackages = new HashSet<String>();
	private static final Set<String> seenSources = new HashSet<String>();
	private static final Map<String, String> versions = new TreeMap<String, String>();

	public static synchronized void search() {
		Instrumentation inst = JavaAgent.instrumentation;
		long now = System.currentTimeMillis();
		// inst is null until JavaAgent has stored the Instrumentation.
		if (inst == null || now < lastScan + SCAN_INTERVAL)
			return;
		// The time is recorded even when the count turns out unchanged, so the next check waits a
		// full minute.
		lastScan = now;
		Class<?>[] classes = inst.getAllLoadedClasses();
		// Only the class count is compared. Classes that are swapped without changing the total
		// are not seen.
		if (classes.length == lastClassCount)
			return;
		lastClassCount = classes.length;
		for (Class<?> c : classes) {
			try {
				// Bootstrap classes (null loader) and array classes have no library code source to
				// read.
				if (c.getClassLoader() == null || c.isArray())
					continue;
				String name = c.getName();
				// A class in the default package gives "", because lastIndexOf returns -1.
				String pkg = name.substring(0, Math.max(0, name.lastIndexOf('.')));
				// The key is the loader hash plus the package, so one package loaded by two
				// loaders is checked in each. Loaders with equal hash codes share entries.
				if (seenPackages.add(c.getClassLoader().hashCode() + ":" + pkg) == false)
					continue;
				ProtectionDomain pd = c.getProtectionDomain();
				CodeSource cs = pd == null ? null : pd.getCodeSource();
				URL url = cs == null ? null : cs.getLocation();
				// A location is read at most once, even if reading it threw.
				if (url != null && seenSources.add(url.toString())) {
					readVersion(url);
				}
			} catch (Throwable t) {
			}
		}
	}

	public static synchronized void send() {
		// Nothing is sent until at least one version has been found.
		if (versions.isEmpty())
			return;
		ParamPack p = new ParamPack();
		for (Map.Entry<String, String> e : versions.entrySet()) {
			p.put(e.getKey(), new TextValue(e.getValue()));
		}
		DataPackSender.sendCompVer(p);
	}

	/**
	 * Keyed by the artifact part of the jar's file name ("spring-core" of spring-core-5.3.1.jar),
	 * else by the manifest title; the version comes from the manifest, else from the file name.
	 * Jars nested in another jar are known by their file name only.
	 */
	private static void readVersion(URL url) throws Exception {
		String path = URLDecoder.decode(url.getPath(), "UTF-8");
		if (path.endsWith("!/"))
			path = path.substring(0, path.length() - 2);
		String fileName = path.substring(path.lastIndexOf('/') + 1);
		if (fileName.endsWith(".jar") == false)
			return;

		String title = null;
		String version = null;
		File file = new File(path);
		if ("file".equals(url.getProtocol()) && file.isFile()) {
			JarFile jar = new JarFile(file);
			try {
				Manifest mf = jar.getManifest();
				if (mf != null) {
					Attributes a = mf.getMainAttributes();
					title = first(a.getValue("Implementation-Title"), a.getValue("Bundle-SymbolicName"));
					version = first(a.getValue("Implementation-Version"), a.getValue("Bundle-Version"));
				}
			} finally {
				jar.close();
			}
		}
		Matcher m = JAR_NAME.matcher(fileName);
		if (m.matches()) {
			// A matching file name overrides the manifest title, but a manifest version still wins
			// over the name.
			title = m.group(1);
			version = first(version, m.group(2));
		}
		if (title != null && version != null) {
			// The TreeMap keeps titles sorted for send. A later jar with the same title replaces
			// the earlier version.
			versions.put(title, version);
		}
	}

	private static String first(String a, String b) {
		// A blank a counts as missing. a is returned trimmed; b is returned as given, which may be
		// null.
		return a != null && a.trim().length() > 0 ? a.trim() : b;
	}
}
