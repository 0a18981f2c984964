package valvadex.util;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.security.CodeSource;

public class JarUtil {

	public static String getThisJarName(Class<?> c) {
		return getJarFileName(c);
	}

	/**
	 * Absolute path of the jar (or class folder) that holds the class, or null when it cannot be
	 * found. Classes on the bootstrap path have no code source and are found through their
	 * resource URL.
	 */
	public static String getJarFileName(Class<?> c) {
		URL url = null;
		try {
			CodeSource cs = c.getProtectionDomain().getCodeSource();
			if (cs != null)
				url = cs.getLocation();
		} catch (Throwable t) {
		}
		try {
			if (url == null) {
				// Resource path of the class file, e.g. a/b/C.class for a.b.C.
				String res = c.getName().replace('.', '/') + ".class";
				URL r = c.getResource("/" + res);
				if (r == null)
					return null;
				String s = r.toString();
				if (s.startsWith("jar:")) {
					int x = s.indexOf("!/");
					// jar:file:/x/a.jar!/a/b/C.class becomes file:/x/a.jar.
					s = s.substring(4, x < 0 ? s.length() : x);
				} else if (s.endsWith(res)) {
					// For a plain folder, cutting off the class path leaves the folder's URL.
					s = s.substring(0, s.length() - res.length());
				}
				url = new URL(s);
			}
			return toFile(url).getAbsolutePath();
		} catch (Throwable t) {
			return null;
		}
	}

	/** The directory that holds the jar (the class folder itself when not in a jar). */
	public static String getJarLocation(Class<?> c) {
		String path = getJarFileName(c);
		if (path == null)
			return null;
		File f = new File(path);
		return f.isDirectory() ? f.getAbsolutePath() : f.getParent();
	}

	private static File toFile(URL url) throws Exception {
		try {
			// toURI decodes escapes such as %20; a URL that is not a valid URI falls back to
			// decoding its path as UTF-8.
			return new File(url.toURI());
		} catch (Exception e) {
			return new File(URLDecoder.decode(url.getPath(), "UTF-8"));
		}
	}
}
