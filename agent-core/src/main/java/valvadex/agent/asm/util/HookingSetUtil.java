/*
 * Both methods split the setting with HookingSet.split, which trims entries, drops empty ones and
 * yields none for null, then turn dots into slashes to match internal class names: one wraps each
 * entry as a StrMatch, the other collects exact names.
 */
package valvadex.agent.asm.util;

import java.util.ArrayList;
import java.util.List;

import valvadex.util.StrMatch;
import valvadex.util.StringSet;

/**
 * Comma-separated class settings in internal (slash) form, as matches or as a set.
 */
public class HookingSetUtil {

	public static List<StrMatch> getMatchList(String patterns) {
		String[] entries = HookingSet.split(patterns);
		List<StrMatch> list = new ArrayList<StrMatch>(entries.length);
		for (int i = 0; i < entries.length; i++) {
			list.add(new StrMatch(entries[i].replace('.', '/')));
		}
		return list;
	}

	public static StringSet getStringSet(String names) {
		String[] entries = HookingSet.split(names);
		for (int i = 0; i < entries.length; i++) {
			entries[i] = entries[i].replace('.', '/');
		}
		return new StringSet(entries);
	}
}
