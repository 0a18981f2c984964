/*
 * Serializes a free-text step. After the common Step header it writes hash, time, value and desc
 * in that order, and read must consume them in the same order. getElapsed reports time as the
 * step's duration.
 */
package valvadex.lang.step;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Free-text step: hash of a registered title, optional desc, time (ms) and value.
 */
public class MessageStep extends Step {
	public int hash;
	public int time;
	public int value;
	public String desc;

	public byte getStepType() {
		return MESSAGE;
	}

	public int getElapsed() {
		return time;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeDecimal(hash);
		out.writeDecimal(time);
		out.writeDecimal(value);
		out.writeText(desc);
	}

	public void read(DataInputX in) throws IOException {
		super.read(in);
		// Decimals come back as long and are narrowed to int, matching the int fields they were
		// written from.
		hash = (int) in.readDecimal();
		time = (int) in.readDecimal();
		value = (int) in.readDecimal();
		desc = in.readText();
	}
}
