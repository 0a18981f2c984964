package valvadex.lang.step;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * SQL statement step: hash of the SQL text, dbc = hash of the JDBC url, error = error code (0 ok).
 */
public class SqlStepX extends Step {
	public int hash;
	public int dbc;
	public int elapsed;
	public long error;
	public int[] stack;

	public byte getStepType() {
		return SQL;
	}

	public int getElapsed() {
		return elapsed;
	}

	/**
	 * hash, dbc, elapsed, error, stack after the header; read uses the same order.
	 */
	public void write(DataOutputX out) {
		super.write(out);
		out.writeDecimal(hash);
		out.writeDecimal(dbc);
		out.writeDecimal(elapsed);
		out.writeDecimal(error);
		out.writeIntArray(stack);
	}

	public void read(DataInputX in) throws IOException {
		super.read(in);
		hash = (int) in.readDecimal();
		dbc = (int) in.readDecimal();
		elapsed = (int) in.readDecimal();
		error = in.readDecimal();
		stack = in.readIntArray();
	}
}
