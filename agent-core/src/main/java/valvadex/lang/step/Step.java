package valvadex.lang.step;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * One node of a transaction profile. index and parent are set by the profile collectors;
 * start_time is ms since the transaction started. drop is a collector flag and is not sent.
 */
public abstract class Step {
	public static final byte METHOD = 1;
	public static final byte SQL = 2;
	public static final byte HTTPC = 3;
	public static final byte SOCKET = 4;
	public static final byte MESSAGE = 5;
	public static final byte SECURE_MSG = 6;

	public int parent;
	public int index;
	public int start_time;
	public boolean drop;

	public abstract byte getStepType();

	/**
	 * Duration in ms; steps without one report 0.
	 */
	public int getElapsed() {
		return 0;
	}

	/**
	 * This header comes first, so each subclass calls super.write before writing its own fields.
	 */
	public void write(DataOutputX out) {
		out.writeDecimal(parent);
		out.writeDecimal(index);
		out.writeDecimal(start_time);
	}

	public void read(DataInputX in) throws IOException {
		parent = (int) in.readDecimal();
		index = (int) in.readDecimal();
		start_time = (int) in.readDecimal();
	}

	/**
	 * Cases must match each subclass's getStepType; an unknown code yields null, which callers
	 * must check.
	 */
	public static Step create(byte type) {
		switch (type) {
		case METHOD:
			return new MethodStepX();
		case SQL:
			return new SqlStepX();
		case HTTPC:
			return new HttpcStepX();
		case SOCKET:
			return new SocketStep();
		case MESSAGE:
			return new MessageStep();
		case SECURE_MSG:
			return new SecureMsgStep();
		default:
			return null;
		}
	}

	/**
	 * Step count then each step; null entries are skipped.
	 */
	public static byte[] toBytes(Step[] steps) {
		DataOutputX out = new DataOutputX();
		int n = 0;
		if (steps != null) {
			for (int i = 0; i < steps.length; i++) {
				if (steps[i] != null)
					n++;
			}
		}
		// Nulls are not counted, so the count matches the steps written below.
		out.writeDecimal(n);
		// The n > 0 test also stops a null array from being read.
		for (int i = 0; n > 0 && i < steps.length; i++) {
			if (steps[i] != null)
				out.writeStep(steps[i]);
		}
		return out.toByteArray();
	}

	public static Step[] toSteps(byte[] buf) throws IOException {
		if (buf == null)
			return null;
		DataInputX in = new DataInputX(buf);
		Step[] steps = new Step[(int) in.readDecimal()];
		for (int i = 0; i < steps.length; i++) {
			steps[i] = in.readStep();
		}
		return steps;
	}
}
