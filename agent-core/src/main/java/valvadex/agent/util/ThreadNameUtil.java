package valvadex.agent.util;

public class ThreadNameUtil {

	/**
	 * Names an agent thread "ValvaDex-" + its class name, e.g. ValvaDex-DataTextAgent, so it is
	 * easy to spot in thread dumps. A name that already starts with "ValvaDex-" is kept.
	 */
	public static void valvadex(Thread t) {
		if (t == null || t.getName().startsWith("ValvaDex-"))
			return;
		String name = t.getClass().getSimpleName();
		// Anonymous classes have an empty simple name, so the binary name after the last dot is
		// used, e.g. "Outer$1".
		if (name.length() == 0) {
			name = t.getClass().getName();
			name = name.substring(name.lastIndexOf('.') + 1);
		}
		t.setName("ValvaDex-" + name);
	}
}
