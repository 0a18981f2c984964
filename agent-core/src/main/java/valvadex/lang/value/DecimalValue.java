/*
 * Wraps one long as a typed value; it is written and read with the variable decimal encoding and
 * printed in base ten.
 */
package valvadex.lang.value;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class DecimalValue extends Value {
	public long value;

	public DecimalValue() {
	}

	public DecimalValue(long value) {
		this.value = value;
	}

	public byte getValueType() {
		return DECIMAL;
	}

	public void write(DataOutputX out) {
		out.writeDecimal(value);
	}

	public void read(DataInputX in) throws IOException {
		value = in.readDecimal();
	}

	public String toString() {
		return Long.toString(value);
	}
}
