/*
 * Wraps one float as a typed value. It is written with writeFloat, so the receiver gets float
 * precision rather than a rounded integer.
 */
package valvadex.lang.value;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Keeps a float field a float on the wire (TagCountPack.put(String, float)).
 */
public class FloatValue extends Value {
	public float value;

	public FloatValue() {
	}

	public FloatValue(float value) {
		this.value = value;
	}

	public byte getValueType() {
		return FLOAT;
	}

	public void write(DataOutputX out) {
		out.writeFloat(value);
	}

	public void read(DataInputX in) throws IOException {
		value = in.readFloat();
	}

	public String toString() {
		return Float.toString(value);
	}
}
