/*
 * Exposes a single version string through a mutable public static field.
 */
package valvadex;

public class ASMVersion {

	public static String version = "9.2";

}
