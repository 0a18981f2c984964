/*
 * A callback that stores a string value under a string key.
 */
package valvadex.weaving.v1;

public interface HPUT {
	void put(String key, String value);
}
