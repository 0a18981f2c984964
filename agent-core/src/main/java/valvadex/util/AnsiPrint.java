/*
 * Wraps text in ANSI colour escape codes, each followed by a reset so later terminal output is
 * uncolored.
 */
package valvadex.util;

public class AnsiPrint {

	private static final String RESET = "\u001b[0m";

	public static String red(String s) {
		return "\u001b[31m" + s + RESET;
	}

	public static String green(String s) {
		return "\u001b[32m" + s + RESET;
	}

	public static String yellow(String s) {
		return "\u001b[33m" + s + RESET;
	}
}
