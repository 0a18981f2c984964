/*
 * Builds a tagged metric record and sends it after the common pack header as category text, the
 * tag map and the field map. The put overloads wrap each Java type in a matching value class, so
 * the receiver gets typed fields.
 */
package valvadex.lang.pack;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.DoubleValue;
import valvadex.lang.value.FloatValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.TextValue;
import valvadex.lang.value.Value;

/**
 * Tagged metric record: category, tags and typed fields (each put keeps its value type).
 */
public class TagCountPack extends AbstractPack {
	public String category;
	public MapValue tags = new MapValue();
	public MapValue fields = new MapValue();

	public short getPackType() {
		return TAG_COUNT;
	}

	public void putTag(String key, String value) {
		tags.put(key, new TextValue(value));
	}

	/**
	 * Integer tags become decimal values, unlike the text tags taken by the other overload.
	 */
	public void putTag(String key, int value) {
		tags.put(key, new DecimalValue(value));
	}

	public void put(String key, String value) {
		fields.put(key, new TextValue(value));
	}

	/**
	 * With no int overload for fields, an int argument widens to long and lands here. For example,
	 * put("n", 5) stores a decimal value rather than a float or double.
	 */
	public void put(String key, long value) {
		fields.put(key, new DecimalValue(value));
	}

	public void put(String key, float value) {
		fields.put(key, new FloatValue(value));
	}

	public void put(String key, double value) {
		fields.put(key, new DoubleValue(value));
	}

	/**
	 * Stores the value as given, for types the other overloads do not cover.
	 */
	public void put(String key, Value value) {
		fields.put(key, value);
	}

	/**
	 * Number of fields.
	 */
	public int size() {
		// Tags are not counted, so a pack that has only tags reports 0.
		return fields.size();
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeText(category);
		out.writeValue(tags);
		out.writeValue(fields);
	}

	public void read(DataInputX in) throws IOException {
		super.read(in);
		category = in.readText();
		tags = (MapValue) in.readValue();
		// Both casts rely on write having sent maps in these slots.
		fields = (MapValue) in.readValue();
	}
}
