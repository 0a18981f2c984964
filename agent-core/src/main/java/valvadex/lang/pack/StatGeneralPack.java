package valvadex.lang.pack;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;

/**
 * Statistics without a pack of their own: id names the kind, data holds its values.
 */
public class StatGeneralPack extends AbstractPack {
	public int id;
	public MapValue data = new MapValue();

	public short getPackType() {
		return STAT_GENERAL;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeDecimal(id);
		out.writeValue(data);
	}

	public void read(DataInputX in) throws IOException {
		super.read(in);
		id = (int) in.readDecimal();
		// Read replaces data; a value that is not a MapValue fails the cast.
		data = (MapValue) in.readValue();
	}
}
