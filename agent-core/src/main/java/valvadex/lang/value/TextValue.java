/*
 * Wraps one string as a typed value; toString returns the string itself, which may be null.
 */
package valvadex.lang.value;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class TextValue extends Value {
	public String value;

	public TextValue() {
	}

	public TextValue(String value) {
		this.value = value;
	}

	public byte getValueType() {
		return TEXT;
	}

	public void write(DataOutputX out) {
		out.writeText(value);
	}

	public void read(DataInputX in) throws IOException {
		value = in.readText();
	}

	public String toString() {
		return value;
	}
}
