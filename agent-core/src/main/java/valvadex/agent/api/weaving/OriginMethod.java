package valvadex.agent.api.weaving;

/**
 * Placeholders used in weaving templates. The weaver replaces each call by a call of the original
 * method body, with the template method's arguments, so the bodies here never run in woven code.
 * Both return Object: the weaver recognises only the descriptor ()Ljava/lang/Object;. Unwoven,
 * they do nothing and return null.
 */
public final class OriginMethod {

	/**
	 * Private so the class is never instantiated; it only holds static placeholders.
	 */
	private OriginMethod() {
	}

	/**
	 * Unwoven this returns null; woven templates get the original method's result instead.
	 */
	public static Object call() {
		return null;
	}

	/**
	 * For templates of servlet methods, whose original body throws these checked exceptions.
	 */
	public static Object callServletException() throws jakarta.servlet.ServletException, java.io.IOException {
		return null;
	}
}
