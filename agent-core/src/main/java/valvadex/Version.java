package valvadex;

public final class Version {

	/** "major.minor.revision", the form ParsedVersion reads; kept equal to the project version. */
	private static final String VERSION = "1.0.0";

	/**
	 * The constant has no space, so ParsedVersion.parse leaves build null for it.
	 */
	public static String getFullVersion() {
		return VERSION;
	}
}
