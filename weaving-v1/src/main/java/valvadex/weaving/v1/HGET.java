/*
 * A callback that reads a string value by its string key.
 */
package valvadex.weaving.v1;

public interface HGET {
	String get(String key);

}
