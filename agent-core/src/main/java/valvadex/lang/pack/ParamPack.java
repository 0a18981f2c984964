/*
 * Sends a map of named values under a numeric id after the common pack header: id first, then the
 * map. put returns the pack so several entries can be chained.
 */
package valvadex.lang.pack;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;

/**
 * Key/value pack; id tells what it holds (2 boot info, 5 component versions, 450 meta tags).
 */
public class ParamPack extends AbstractPack {
	public int id;
	public MapValue data = new MapValue();

	public short getPackType() {
		return PARAM;
	}

	public ParamPack put(String key, Value value) {
		data.put(key, value);
		return this;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeDecimal(id);
		out.writeValue(data);
	}

	public void read(DataInputX in) throws IOException {
		super.read(in);
		// The id travels as a decimal and is narrowed back to int here.
		id = (int) in.readDecimal();
		data = (MapValue) in.readValue();
	}
}
