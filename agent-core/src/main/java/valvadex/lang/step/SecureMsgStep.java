package valvadex.lang.step;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Parameters hidden with the local parameter key; crc is their XOR checksum.
 */
public class SecureMsgStep extends Step {
	public int hash;
	public byte[] value;
	public byte crc;

	/**
	 * getElapsed is not overridden, so this step always reports 0 ms.
	 */
	public byte getStepType() {
		return SECURE_MSG;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeDecimal(hash);
		out.writeBlob(value);
		// crc follows value, and read takes them in the same order.
		out.writeByte(crc);
	}

	public void read(DataInputX in) throws IOException {
		super.read(in);
		hash = (int) in.readDecimal();
		value = in.readBlob();
		crc = in.readByte();
	}
}
