package valvadex.util;

/**
 * Facts about the running JVM. Versions are read as "1.x..." up to Java 8 and "N..." from Java 9
 * on (e.g. "1.8.0_292" is 8, "17.0.2" is 17).
 */
public class SystemUtil {

	/**
	 * Defaults of "" keep the parsing below from failing when a property is unset. JAVA_MAJOR is
	 * then 0 and every IS_JAVA flag is false.
	 */
	public static final String JAVA_VERSION = System.getProperty("java.version", "");
	public static final String OS_NAME = System.getProperty("os.name", "");

	/**
	 * Must come after JAVA_VERSION and before the flags and majorVersion, because parseClassMajor
	 * reads it.
	 */
	private static final int JAVA_MAJOR = parseJavaMajor(JAVA_VERSION);

	public static final boolean IS_JAVA_1_5 = JAVA_MAJOR == 5;
	public static final boolean IS_JAVA_1_6 = JAVA_MAJOR == 6;
	public static final boolean IS_JAVA_1_7 = JAVA_MAJOR == 7;

	public static final boolean IS_JAVA_IBM = System.getProperty("java.vendor", "").indexOf("IBM") >= 0
			|| System.getProperty("java.vm.name", "").indexOf("IBM") >= 0;
	public static final boolean IS_WINDOWS = OS_NAME.toLowerCase().startsWith("windows");

	/** Highest class-file major version this JVM runs, e.g. 52 on Java 8, 61 on Java 17. */
	public static final int majorVersion = parseClassMajor(System.getProperty("java.class.version", ""));

	/** Java 8 or later. */
	public static boolean IS_JAVA_OVER8() {
		return JAVA_MAJOR >= 8;
	}

	/** Java 9 or later. */
	public static boolean IS_JAVA_OVER9() {
		return JAVA_MAJOR >= 9;
	}

	/**
	 * Java release of a class-file version (the low 16 bits are the major): 52 -> "1.8", 61 -> "17".
	 */
	public static String getJavaVersion(int classVersion) {
		int major = classVersion & 0xFFFF;
		if (major < 45)
			return Integer.toString(major);
		// 45..52 map to 1.1..1.8, e.g. 50 gives "1.6". From 53 on the release is major minus 44,
		// e.g. 53 gives "9".
		if (major <= 52)
			return "1." + (major - 44);
		return Integer.toString(major - 44);
	}

	private static int parseJavaMajor(String v) {
		if (v.startsWith("1."))
			return leadingInt(v.substring(2));
		return leadingInt(v);
	}

	private static int parseClassMajor(String v) {
		int m = leadingInt(v);
		// When java.class.version cannot be read, the value comes from the Java major, e.g. 17 +
		// 44 = 61.
		return m > 0 ? m : JAVA_MAJOR + 44;
	}

	private static int leadingInt(String s) {
		int n = 0;
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch < '0' || ch > '9')
				break;
			n = n * 10 + (ch - '0');
		}
		return n;
	}
}
