/*
 * String-keyed map of typed values. The put overloads wrap plain strings and longs as TextValue
 * and DecimalValue and return this for chaining. On the wire it is a count, then each key as text
 * followed by its value with type code.
 */
package valvadex.lang.value;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * String-keyed values in insertion order; put on an existing key replaces its value in place.
 */
public class MapValue extends Value {
	private Map<String, Value> table = new LinkedHashMap<String, Value>();

	public MapValue put(String key, Value value) {
		table.put(key, value);
		return this;
	}

	public MapValue put(String key, String value) {
		return put(key, new TextValue(value));
	}

	public MapValue put(String key, long value) {
		return put(key, new DecimalValue(value));
	}

	/**
	 * Each entry goes through put(String, String), so every value becomes a TextValue.
	 */
	public void putStringMapAll(Map<String, String> map) {
		Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> e = it.next();
			put(e.getKey(), e.getValue());
		}
	}

	public Value get(String key) {
		return table.get(key);
	}

	/**
	 * Registers the new empty list under key before returning it, replacing any value already
	 * there; later adds fill the stored list.
	 */
	public ListValue newList(String key) {
		ListValue list = new ListValue();
		put(key, list);
		return list;
	}

	public int size() {
		return table.size();
	}

	public byte getValueType() {
		return MAP;
	}

	public void write(DataOutputX out) {
		out.writeDecimal(table.size());
		Iterator<Map.Entry<String, Value>> it = table.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Value> e = it.next();
			out.writeText(e.getKey());
			out.writeValue(e.getValue());
		}
	}

	/**
	 * Reading discards the current entries. If a key repeats in the stream, the later value wins
	 * but keeps the position of the first occurrence, so size can be smaller than n.
	 */
	public void read(DataInputX in) throws IOException {
		int n = (int) in.readDecimal();
		table = new LinkedHashMap<String, Value>();
		for (int i = 0; i < n; i++) {
			String key = in.readText();
			table.put(key, in.readValue());
		}
	}

	public String toString() {
		return table.toString();
	}
}
