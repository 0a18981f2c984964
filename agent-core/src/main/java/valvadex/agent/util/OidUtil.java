package valvadex.agent.util;

import java.util.HashMap;
import java.util.Map;

import valvadex.util.HashUtil;

/**
 * Builds an agent object name from a pattern such as "{type}-{ip2}-{ip3}-{pid}". Placeholders:
 * {ip}, {ip0}..{ip3} (octets of the IP), {port}, {pid}, {hostname}, {type}, {cmd} and any key given
 * to setAttr; an unset one becomes "".
 */
public class OidUtil {

	private final Map<String, String> attrs = new HashMap<String, String>();

	/**
	 * The id is the hash of the name, so equal names give equal ids.
	 */
	public static int mkOid(String oname) {
		return HashUtil.hash(oname);
	}

	public void setIp(String ip) {
		attrs.put("ip", ip);
		// All four of ip0..ip3 are always written, with "" for missing octets, so none is left
		// from an earlier address: "10.1" gives ip2 = ip3 = "".
		String[] octets = ip == null ? new String[0] : ip.split("\\.");
		for (int i = 0; i < 4; i++) {
			attrs.put("ip" + i, i < octets.length ? octets[i] : "");
		}
	}

	public void setPort(int port) {
		attrs.put("port", Integer.toString(port));
	}

	public void setPid(int pid) {
		attrs.put("pid", Integer.toString(pid));
	}

	public void setHostName(String hostName) {
		attrs.put("hostname", hostName);
	}

	public void setType(String type) {
		attrs.put("type", type);
	}

	/**
	 * Keeps the main class or jar name of the command line: "com.x.Main arg" gives "Main",
	 * "/opt/app.jar arg" gives "app".
	 */
	public void setCmd(String cmd) {
		if (cmd == null) {
			// This maps "cmd" to null, which mkOname renders as "".
			attrs.put("cmd", null);
			return;
		}
		cmd = cmd.trim();
		int x = cmd.indexOf(' ');
		// After the trim, only a later space ends the first word.
		if (x > 0)
			cmd = cmd.substring(0, x);
		// The text is cut at the last '/' or '\'. When neither is present, the result of -1 + 1
		// keeps the whole word.
		cmd = cmd.substring(Math.max(cmd.lastIndexOf('/'), cmd.lastIndexOf('\\')) + 1);
		// A ".jar" name drops its extension. Any other word keeps the part after its last dot, so
		// "Main" stays "Main".
		if (cmd.endsWith(".jar"))
			cmd = cmd.substring(0, cmd.length() - 4);
		else
			cmd = cmd.substring(cmd.lastIndexOf('.') + 1);
		attrs.put("cmd", cmd);
	}

	public void setAttr(String key, String value) {
		attrs.put(key, value);
	}

	public String mkOname(String pattern) {
		if (pattern == null)
			return "";
		StringBuilder sb = new StringBuilder(pattern.length() + 16);
		int i = 0;
		while (i < pattern.length()) {
			char c = pattern.charAt(i);
			// A '{' with no later '}' is copied literally, like any other character.
			int end = c == '{' ? pattern.indexOf('}', i) : -1;
			if (end < 0) {
				sb.append(c);
				i++;
				continue;
			}
			// An unknown key such as {foo} is dropped together with its braces.
			String v = attrs.get(pattern.substring(i + 1, end));
			if (v != null)
				sb.append(v);
			i = end + 1;
		}
		return sb.toString();
	}
}
