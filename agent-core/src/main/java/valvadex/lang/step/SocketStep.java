/*
 * Serializes a socket step. After the Step header come the raw ipaddr bytes, port, elapsed and
 * error, in that order, and read mirrors it.
 */
package valvadex.lang.step;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class SocketStep extends Step {
	public byte[] ipaddr;
	public int port;
	public int elapsed;
	public long error;

	public byte getStepType() {
		return SOCKET;
	}

	public int getElapsed() {
		return elapsed;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeBlob(ipaddr);
		out.writeDecimal(port);
		out.writeDecimal(elapsed);
		out.writeDecimal(error);
	}

	public void read(DataInputX in) throws IOException {
		super.read(in);
		ipaddr = in.readBlob();
		port = (int) in.readDecimal();
		elapsed = (int) in.readDecimal();
		// error is read as a full long, unlike the int fields, so no narrowing applies.
		error = in.readDecimal();
	}
}
