/*
 * Serializes a method-call step. After the Step header come hash, elapsed, start_cpu and start_mem
 * as decimals, then the stack array; read mirrors that order exactly. getElapsed exposes elapsed.
 */
package valvadex.lang.step;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class MethodStepX extends Step {
	public int hash;
	public int elapsed;
	public int start_cpu;
	public int start_mem;
	public int[] stack;

	public byte getStepType() {
		return METHOD;
	}

	public int getElapsed() {
		return elapsed;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeDecimal(hash);
		out.writeDecimal(elapsed);
		out.writeDecimal(start_cpu);
		out.writeDecimal(start_mem);
		// The int array goes last, so read must take it only after the four decimals.
		out.writeIntArray(stack);
	}

	public void read(DataInputX in) throws IOException {
		super.read(in);
		hash = (int) in.readDecimal();
		elapsed = (int) in.readDecimal();
		start_cpu = (int) in.readDecimal();
		start_mem = (int) in.readDecimal();
		stack = in.readIntArray();
	}
}
