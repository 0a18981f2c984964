/*
 * Wraps one double as a typed value. It is written with writeDouble rather than as a decimal, so
 * the fraction survives the round trip.
 */
package valvadex.lang.value;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Keeps a double field a double on the wire (TagCountPack.put(String, double)).
 */
public class DoubleValue extends Value {
	public double value;

	public DoubleValue() {
	}

	public DoubleValue(double value) {
		this.value = value;
	}

	public byte getValueType() {
		return DOUBLE;
	}

	public void write(DataOutputX out) {
		out.writeDouble(value);
	}

	public void read(DataInputX in) throws IOException {
		value = in.readDouble();
	}

	public String toString() {
		return Double.toString(value);
	}
}
