/*
 * Sends a realtime-user count and the register bytes behind it after the common pack header: the
 * count as a decimal, then the bytes as one blob.
 */
package valvadex.lang.pack;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Realtime-user estimate: cardinality and the HyperLogLog registers it came from.
 */
public class RealtimeUserPack1 extends AbstractPack {
	public int cardinality;
	public byte[] logbits;

	public short getPackType() {
		return REALTIME_USER;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeDecimal(cardinality);
		out.writeBlob(logbits);
	}

	public void read(DataInputX in) throws IOException {
		super.read(in);
		// The count is sent as a decimal and narrowed back to int here.
		cardinality = (int) in.readDecimal();
		logbits = in.readBlob();
	}
}
