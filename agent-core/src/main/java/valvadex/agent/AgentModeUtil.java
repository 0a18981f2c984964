package valvadex.agent;

import java.io.InputStream;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class AgentModeUtil {
	/**
	 * Once set, even to "" after a failure, later calls return it without reading the manifest
	 * again.
	 */
	private static String agent_mode = null;

	public static String getMode() {
		if (agent_mode != null) {
			return agent_mode;
		}
		try {
			// get a reference to the .class file in this particular .jar
			String className = AgentModeUtil.class.getSimpleName() + ".class";
			String classPath = AgentModeUtil.class.getResource(className).toString();

			if (!classPath.startsWith("jar")) {
				// Class not from JAR; This class not packaged in jar file.
				agent_mode = "";
				return agent_mode;
			}
			// Keeps the URL up to and including "!". For example
			// "jar:file:/a.jar!/valvadex/agent/AgentModeUtil.class" becomes
			// "jar:file:/a.jar!/META-INF/MANIFEST.MF".
			String manifestPath = classPath.substring(0, classPath.lastIndexOf("!") + 1) + "/META-INF/MANIFEST.MF";
			InputStream in = new URL(manifestPath).openStream();
			Manifest manifest = new Manifest(in);
			in.close();
			Attributes attributes = manifest.getMainAttributes();

			String m = attributes.getValue("Agent-Mode");
			agent_mode = m == null ? "" : m;

		} catch (Throwable ex) {
			agent_mode = "";
		}
		return agent_mode;
	}

	public static boolean isBsmMode() {
		// The match ignores case, so "BSM" also counts.
		return "bsm".equalsIgnoreCase(getMode());
	}

}
