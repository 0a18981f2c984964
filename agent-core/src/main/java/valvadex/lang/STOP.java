package valvadex.lang;

/**
 * Thrown to abandon a class transformation silently.
 */
public class STOP extends RuntimeException {
}
