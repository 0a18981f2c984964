package valvadex.agent.asm.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valvadex.util.StrMatch;

/**
 * The methods to hook in the classes that classMatch accepts. Settings are comma-separated; a
 * method entry is "pkg.Class.method", where '*' is a wildcard in the class or method part and the
 * method may carry its descriptor, e.g. "com.x.*Dao.find*", "com.x.Svc.run(I)V". Class names are
 * kept in internal (slash) form.
 */
public class HookingSet {
	public StrMatch classMatch;

	private boolean all;
	private Set<String> names = new HashSet<String>();
	private Set<String> nameDescs = new HashSet<String>();
	private List<StrMatch> patterns = new ArrayList<StrMatch>();

	public HookingSet(String classPattern) {
		this.classMatch = new StrMatch(classPattern);
	}

	/**
	 * A bare name matches every descriptor, "name(desc)ret" only that descriptor.
	 */
	public void add(String method) {
		// Null and empty entries are ignored.
		if (method == null || method.length() == 0)
			return;
		// A lone "*" matches every method. It is checked before the descriptor and wildcard cases.
		if ("*".equals(method))
			all = true;
		else if (method.indexOf('(') >= 0)
			nameDescs.add(method);
		else if (method.indexOf('*') >= 0)
			patterns.add(new StrMatch(method));
		else
			names.add(method);
	}

	public boolean isA(String methodName, String desc) {
		if (all || names.contains(methodName) || nameDescs.contains(methodName + desc))
			return true;
		for (int i = 0; i < patterns.size(); i++) {
			if (patterns.get(i).include(methodName))
				return true;
		}
		return false;
	}

	/**
	 * One set per distinct class pattern, in the order of first appearance.
	 */
	public static List<HookingSet> getHookingMethodSet(String patterns) {
		// Insertion order is kept, because LogCustomASM uses the first set whose class matches.
		Map<String, HookingSet> map = new LinkedHashMap<String, HookingSet>();
		String[] entries = split(patterns);
		for (int i = 0; i < entries.length; i++) {
			String[] cm = splitClassMethod(entries[i]);
			// Entries without a class part or without a method part are dropped.
			if (cm == null)
				continue;
			AsmUtil.add(map, cm[0], cm[1]);
		}
		return new ArrayList<HookingSet>(map.values());
	}

	public static HashSet<String> getHookingClassSet(String classes) {
		HashSet<String> set = new HashSet<String>();
		String[] entries = split(classes);
		for (int i = 0; i < entries.length; i++) {
			// Entries are plain names; '*' is not treated as a wildcard here.
			set.add(entries[i].replace('.', '/'));
		}
		return set;
	}

	/**
	 * Keyed by exact class name. An entry is a class (every method) or class.method; the last part
	 * is taken as a method when it starts with a lower-case letter, '*' or '<', or carries a
	 * descriptor, since class names start with an upper-case letter.
	 */
	public static HashMap<String, HookingSet> getHookingClassMethodSet(String patterns) {
		HashMap<String, HookingSet> map = new HashMap<String, HookingSet>();
		String[] entries = split(patterns);
		for (int i = 0; i < entries.length; i++) {
			String entry = entries[i];
			String[] cm = splitClassMethod(entry);
			// "com.x.Foo.bar" yields class com/x/Foo with method bar, while "com.x.Foo" or "Foo"
			// yields that class with "*".
			if (cm != null && isMethodName(cm[1])) {
				AsmUtil.add(map, cm[0], cm[1]);
			} else {
				AsmUtil.add(map, entry.replace('.', '/'), "*");
			}
		}
		return map;
	}

	/**
	 * "pkg.Class:key" entries; without a key the dotted class name is the key.
	 */
	public static Map<String, String> getClassAndKey(String spec) {
		Map<String, String> map = new HashMap<String, String>();
		String[] entries = split(spec);
		for (int i = 0; i < entries.length; i++) {
			String entry = entries[i];
			int x = entry.indexOf(':');
			// "com.x.Foo:k" maps com/x/Foo to k; "com.x.Foo" maps com/x/Foo to "com.x.Foo". An
			// entry with an empty side is dropped.
			String cls = x < 0 ? entry : entry.substring(0, x).trim();
			String key = x < 0 ? entry : entry.substring(x + 1).trim();
			if (cls.length() > 0 && key.length() > 0)
				map.put(cls.replace('.', '/'), key);
		}
		return map;
	}

	static String[] split(String s) {
		// A null setting gives no entries.
		if (s == null)
			return new String[0];
		List<String> out = new ArrayList<String>();
		// Blank and whitespace-only entries are dropped after trimming.
		String[] parts = s.split(",");
		for (int i = 0; i < parts.length; i++) {
			String p = parts[i].trim();
			if (p.length() > 0)
				out.add(p);
		}
		return out.toArray(new String[out.size()]);
	}

	/**
	 * {internal class pattern, method} split at the last '.' before any descriptor, or null.
	 */
	private static String[] splitClassMethod(String entry) {
		int paren = entry.indexOf('(');
		// Searching back from '(' keeps dots inside a dotted descriptor from being taken as the
		// split point.
		int dot = paren < 0 ? entry.lastIndexOf('.') : entry.lastIndexOf('.', paren);
		// A dot at 0 leaves no class; a trailing dot leaves no method.
		if (dot <= 0 || dot == entry.length() - 1)
			return null;
		String method = entry.substring(dot + 1);
		if (paren >= 0) {
			// the descriptor keeps its slashes; only the class part uses dots
			int p = method.indexOf('(');
			// "run(Ljava.lang.String;)V" becomes "run(Ljava/lang/String;)V".
			method = method.substring(0, p) + method.substring(p).replace('.', '/');
		}
		return new String[] { entry.substring(0, dot).replace('.', '/'), method };
	}

	private static boolean isMethodName(String m) {
		// m is never empty here, since splitClassMethod rejects a trailing dot.
		char c = m.charAt(0);
		// '_' also counts as a method start.
		return Character.isLowerCase(c) || c == '*' || c == '<' || c == '_' || m.indexOf('(') >= 0;
	}

	@Override
	public String toString() {
		return "HookingSet [" + classMatch + (all ? " *" : "") + " " + names + nameDescs + patterns + "]";
	}
}
