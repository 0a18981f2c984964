/*
 * Ordered list of typed values. It is written as a count followed by each element through
 * writeValue, so every element carries its own type code and lists may nest.
 */
package valvadex.lang.value;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class ListValue extends Value {
	private List<Value> list = new ArrayList<Value>();

	/**
	 * A string is stored as a TextValue; both add methods return this so calls can be chained.
	 */
	public ListValue add(String s) {
		list.add(new TextValue(s));
		return this;
	}

	public ListValue add(Value v) {
		list.add(v);
		return this;
	}

	public byte getValueType() {
		return LIST;
	}

	public void write(DataOutputX out) {
		out.writeDecimal(list.size());
		for (int i = 0; i < list.size(); i++) {
			out.writeValue(list.get(i));
		}
	}

	public void read(DataInputX in) throws IOException {
		int n = (int) in.readDecimal();
		// Reading replaces any earlier contents with a new list presized to the count from the
		// stream.
		list = new ArrayList<Value>(n);
		for (int i = 0; i < n; i++) {
			list.add(in.readValue());
		}
	}

	public String toString() {
		return list.toString();
	}
}
