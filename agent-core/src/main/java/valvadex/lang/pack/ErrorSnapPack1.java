package valvadex.lang.pack;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.step.Step;

/**
 * Snapshot of one error: its call stack (frame hashes) and, for leaks, the steps seen so far.
 * seq links it to StatErrorPack.ErrorRec.snapSeq; append_type/append_hash name the SQL (2) or
 * HTTP call (4) involved, 0 for none.
 */
public class ErrorSnapPack1 extends AbstractPack {
	public long seq;
	public byte append_type;
	public int append_hash;
	public int[] stack;
	public byte[] profile;

	public short getPackType() {
		return ERROR_SNAP;
	}

	/**
	 * The array is stored as given, so later changes by the caller show in the pack.
	 */
	public void setStack(int[] stack) {
		this.stack = stack;
	}

	/**
	 * Only the encoded bytes are kept, not the steps.
	 */
	public void setProfile(Step[] steps) {
		this.profile = Step.toBytes(steps);
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeDecimal(seq);
		// append_type takes one byte; append_hash is written as a decimal.
		out.writeByte(append_type);
		out.writeDecimal(append_hash);
		out.writeIntArray(stack);
		out.writeBlob(profile);
	}

	public void read(DataInputX in) throws IOException {
		super.read(in);
		seq = in.readDecimal();
		append_type = in.readByte();
		append_hash = (int) in.readDecimal();
		stack = in.readIntArray();
		profile = in.readBlob();
	}
}
