/*
 * Writes one outgoing HTTP call step after the common step header. A version byte comes first,
 * then the fixed call fields and the stack, and in version 2 or later three extra fields. The
 * reader follows the version byte it finds in the data rather than the current setting.
 */
package valvadex.lang.step;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Outgoing HTTP call. VERSION (set from trace_httpc_version) picks the layout written: 1 stops
 * after the stack, 2 also carries driver, param and stepId. The version is written first so the
 * reader follows it.
 */
public class HttpcStepX extends Step {
	/**
	 * A static value shared by all instances, so changing it switches the layout of every later
	 * write.
	 */
	public static int VERSION = 2;

	public int url;
	public int host;
	public int port;
	public int elapsed;
	public int status;
	public long error;
	public int start_cpu;
	public int start_mem;
	public int[] stack;
	public String driver;
	public String param;
	public long stepId;

	public byte getStepType() {
		return HTTPC;
	}

	public int getElapsed() {
		return elapsed;
	}

	public void write(DataOutputX out) {
		// Copied once so the version byte and the later check agree even if VERSION changes during
		// the call.
		int version = VERSION;
		super.write(out);
		out.writeByte(version);
		out.writeDecimal(url);
		out.writeDecimal(host);
		out.writeDecimal(port);
		out.writeDecimal(elapsed);
		out.writeDecimal(status);
		out.writeDecimal(error);
		out.writeDecimal(start_cpu);
		out.writeDecimal(start_mem);
		out.writeIntArray(stack);
		// With version 1 the record ends after the stack. For example, writing with VERSION set to
		// 1 leaves driver, param and stepId out of the stream.
		if (version >= 2) {
			out.writeText(driver);
			out.writeText(param);
			out.writeDecimal(stepId);
		}
	}

	public void read(DataInputX in) throws IOException {
		super.read(in);
		// Uses the version stored in the data, so version-1 records leave driver, param and stepId
		// at their defaults.
		byte version = in.readByte();
		url = (int) in.readDecimal();
		host = (int) in.readDecimal();
		port = (int) in.readDecimal();
		elapsed = (int) in.readDecimal();
		status = (int) in.readDecimal();
		error = in.readDecimal();
		start_cpu = (int) in.readDecimal();
		start_mem = (int) in.readDecimal();
		stack = in.readIntArray();
		if (version >= 2) {
			driver = in.readText();
			param = in.readText();
			stepId = in.readDecimal();
		}
	}
}
